/*
 * Fetches the first comma-separated URL in url with a GET and turns the reply into a result code
 * for Authorize.authorize. It returns 21 when no reply arrives, and the retries argument selects
 * how the reply is read.
 */
package au;

import unnamed.AppController;

public class Authorize_HOST
{
  public int checkHostResponse(final int retries, final String url) {
    int checkResult = 21;
      final String[] split = AppController.split(url, ',');
      final String resp = Authorize.fetchText(split[0], 0, 0);
      if (resp == null) {
        return checkResult;
      }

      // In mode 0, a reply starting with '0' gives 2 and anything else gives 10. In mode 1, the
      // reply is fetched again as a URL and the digit after "retcode=" maps 0 to 10 and 1 to 2. A
      // missing retcode becomes "9", so the result stays 21.
      switch (retries)    {
        case 0:
        if (resp.charAt(0) == '0') {
          checkResult =  2;
        } else {
          checkResult = 10;
        }
        break;
        case 1:

          String retStatus = null;
          final String rc2Doc = Authorize.fetchText(resp, 0, 0);
          if(rc2Doc == null || rc2Doc.indexOf("retcode=") == -1) {
            retStatus = "9";
          }
          else {
            retStatus = rc2Doc.substring(rc2Doc.indexOf("retcode=") + 8, rc2Doc.indexOf("retcode=") + 9);
          }

          switch (Integer.parseInt(retStatus)) {
            case 0:
              checkResult = 10;
            break;

            case 1:
              checkResult = 2;
            break;
          }
        break;
      }

      return checkResult;
  }
}
