/*
 * Loads five authorization fields and caches them in the static authProps array. They come from
 * application properties when "sid" is set, and otherwise from the resource "fi". authorize()
 * decides the outcome from field 0. It runs a membership check only when RecordStorage reports the
 * plan code expired, and that check can go over HTTP through Authorize_HOST, fetchText and
 * fetchBytes. getAuthField and authorize both load the data lazily on first use, and authorize
 * writes the shared planCode and authResult statics.
 */
package au;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import unnamed.AppController;
import unnamed.RecordStorage;

public class Authorize
{
  /**
   * Plan code passed to RecordStorage.isExpired. It is replaced by the leading number when field 0
   * has the "<plan>,<sid>" form, and the value 31 adds a thank-you alert after a successful check.
   */
  public static int planCode      = 31;
  public static String[] authProps;
  /**
   * Result of the last check in authorize(). It is preset to 20, which lies outside the 0..9
   * success range.
   */
  public static int authResult;

  /**
   * Returns field prop, loading the data first if needed. It returns null when the load fails or
   * prop is outside 0..4.
   */
  public static final String getAuthField(final int prop)
  {
    if (authProps == null) {
      if (!loadAuthData()) {
        return null;
      }
    }

    if (prop >= 0 && prop < Authorize.authProps.length)
    {
      return authProps[prop];
    }
    else
    {
      return null;
    }
  }

  /**
   * Maps field 0 to 0 when it is missing, 1 for "-1", 2 for "0" and 3 for anything else.
   */
  public static final int getStatusCode()
  {
    final String val = Authorize.getAuthField(0);
    if (val == null)
    {
      return 0;
    }
    else if (val.equals("-1"))
    {
      return 1;
    }
    else if (val.equals("0"))
    {
      return 2;
    }
    else
    {
      return 3;
    }
  }

  public static final boolean loadAuthData()
  {
    try
    {
      // Any failure below resets authProps to null, so the next caller retries the load instead of
      // using a half-filled array.
      Authorize.authProps = new String[5];
      authProps[0] = AppController.midlet.getAppProperty("sid");
      if (authProps[0] != null)
      {
        // JAD-style auth data
        authProps[1] = AppController.midlet.getAppProperty("auth-mode");
        authProps[2] = AppController.midlet.getAppProperty("auth-value");
        authProps[3] = AppController.midlet.getAppProperty("opid");
        authProps[4] = AppController.midlet.getAppProperty("surl");
        return true;
      }
      else
      {
        // JAR-style auth data
        DataInputStream resources = null;
        try
        {
          resources = RecordStorage.openResource("fi");
          // The buffer is sized from available() and read once, and len is used because read may
          // return fewer bytes. An empty resource makes read return -1, and the String constructor
          // then throws into the catch below.
          final byte[] resourceBuffer = new byte[resources.available()];
          final int len = resources.read(resourceBuffer);
          final String data = new String(resourceBuffer, 0, len);
          final String[] lines = AppController.split(data, '\n');
          for (int i = 0; i < Authorize.authProps.length; i++)
          {
            final String lin = lines[i];
            // Keeps each line after its first '=' and drops its last character, so "sid=123\r"
            // gives "123". A resource with fewer than five lines throws
            // ArrayIndexOutOfBoundsException, which the catch turns into a failed load.
            authProps[i] = lin.substring(lin.indexOf("=") + 1, lin.length() - 1);
          }
          return true;
        }
        catch (Exception e)
        {
          Authorize.authProps = null;
          return false;
        }
        finally
        {
          if (resources != null)
          {
            try
            {
              resources.close();
            }
            catch (Exception e)
            {
            }
          }
        }
      }
    }
    catch (Throwable t)
    {
      Authorize.authProps = null;
      return false;
    }
  }

  /**
   * Returns -1 if loading fails, 5 when field 0 is "-1", 0 when it is "0", and 1 when the plan has
   * not expired. Otherwise it returns the check result.
   */
  public static final int authorize() throws Exception
  {
    if (Authorize.authProps == null)
    {
      if (!loadAuthData())
      {
        return -1;
      }
    }

    if (Authorize.authProps[0].equals("-1"))
    {
      return 5;
    }
    else if (Authorize.authProps[0].equals("0"))
    {
      return 0;
    }
    else
    {
      boolean multiplan = false;
      for (int i = 0; i < Authorize.authProps[0].length(); i++)
      {
        if (Authorize.authProps[0].charAt(i) == ',')
        {
          multiplan = true;
        }
      }

      if (multiplan)
      {
        // Multiple plans: "<plan code>,<sid>"
        final String[] split = AppController.split(Authorize.authProps[0], ',');
        // For "12,abc", field 0 becomes "abc" and planCode becomes 12. The cached field loses its
        // comma, so later calls reuse the stored planCode. A non-numeric prefix makes parseInt
        // throw out of this method.
        Authorize.authProps[0] = split[1];
        Authorize.planCode = Integer.parseInt(split[0]);
      }

      if (RecordStorage.isExpired(Authorize.planCode))
      {
        AppController.alert("\u8bf7\u6309\u4e0b\u786e\u8ba4\u952e(\u529f\u80fd\u952e), \u5f00\u59cb\u9a8c\u8bc1\u60a8\u7684\u4f1a\u5458\u8eab\u4efd.( \u82e5\u8fdb\u884c\u7f51\u8def\u8fde\u7ebf\u68c0\u9a8c, \u53ef\u80fd\u9700\u65f610~20\u79d2, \u8bf7\u8010\u5fc3\u7b49\u5019 )");
        try
        {
          // Preset so that any auth-mode other than "HOST" leaves 20, which skips touch(true)
          // below.
          Authorize.authResult = 20;
          if (Authorize.authProps[1].equals("HOST"))
          {
            Authorize.authResult = (new Authorize_HOST()).checkHostResponse(0, Authorize.authProps[2]);
          }
          // Only codes 10, 12, 21, 22 and 23 raise an alert; other results pass silently.
          switch (Authorize.authResult)
          {
            case 10:
              AppController.alert("\u62b1\u6b49! \u60a8\u5fc5\u987b\u5148\u7533\u8bf7\u6216\u7eed\u8ba2\u672c\u670d\u52a1\u624d\u80fd\u8fdb\u5165\u6e38\u620f." );
            break;

            case 12:
              AppController.alert("\u62b1\u6b49!!\u60a8\u8f93\u5165\u7684\u5e8f\u53f7\u9519\u8bef\u5df2\u8fbe\u4e09\u6b21!!");
            break;

            case 21:
              AppController.alert("\u8fde\u7ebf\u5f02\u5e38, \u8bf7\u786e\u8ba4\u5df2\u542f\u52a8\u7f51\u8def\u8fde\u7ed3\u529f\u80fd, \u6216\u8bf7\u7a0d\u540e\u518d\u8bd5, \u8c22\u8c22!");
            break;

            case 22:
            case 23:
              AppController.alert("\u5e8f\u53f7\u8ba4\u8bc1\u5931\u8d25!!");
            break;
          }
        }
        catch (Exception e)
        {
          Authorize.authResult = 20;
        }

        // Only 0..9 counts as success; for example, 2 from Authorize_HOST calls touch(true).
        if (Authorize.authResult <= 9 && Authorize.authResult >= 0)
        {
          RecordStorage.touch(true);

          if (Authorize.planCode == 31)
          {
            // Subscription has been extended, inform the user
            AppController.alert("\u8c22\u8c22\u60a8\u7ee7\u7eed\u4f7f\u7528\u672c\u670d\u52a1, \u6e38\u4e50\u65f6\u95f4\u5df2\u81ea\u52a8\u5ef6\u957f\u4e00\u4e2a\u6708.");
          }
        }

        return Authorize.authResult;
      }
      else
      {
        // A plan that has not expired skips the check, calls touch(false) and reports 1.
        RecordStorage.touch(false);
        return 1;
      }
    }
  }

  /**
   * Method 0 sends a GET to the whole url. Any other method POSTs the text after the first '?' as
   * the body to the part before it. A url without '?' then throws inside substring, and the method
   * returns null.
   */
  public static byte[] fetchBytes(final String url, final int method, final int retries)
  {
    HttpConnection hc = null;
    OutputStream os = null;
    DataInputStream is = null;
    try
    {
      if (method == 0)
      {
        hc = (HttpConnection)Connector.open(url);
        hc.setRequestMethod(HttpConnection.GET);
      }
      else
      {
        hc = (HttpConnection)Connector.open(url.substring(0, url.indexOf("?")));
        hc.setRequestMethod(HttpConnection.POST);

        os = hc.openOutputStream();
        os.write(url.substring(url.indexOf("?") + 1).getBytes());
        os.flush();
      }
        
      final int rc = hc.getResponseCode();
      if (rc != HttpConnection.HTTP_OK)
      {
        throw new IOException("HTTP response code: " + rc);
      }

      is = hc.openDataInputStream();
      int ch = 0;
      final int recBufSize = 2048;
      final byte[] recBuf = new byte[recBufSize];
      int pos = 0;
      // Reads one byte per call into the 2048-byte buffer until the stream ends or the buffer is
      // full. Longer responses are therefore cut at 2048 bytes.
      while ((ch = is.read(recBuf, pos, 1)) > 0)
      {
        pos += ch;
        if (pos == recBuf.length)
          break;
      }
      final byte[] fileData = new byte[pos];
      System.arraycopy(recBuf, 0, fileData, 0, pos);
      return fileData;
    }
    catch (Exception ioe)
    {
      return null;
    }
    finally
    {
      if (is != null)
      {
        try
        {
          is.close();
        }
        catch (Exception e)
        {
        }
      }

      if (os != null)
      {
        try
        {
          os.close();
        }
        catch (Exception e)
        {
        }
      }

      if (hc != null)
      {
        try
        {
          hc.close();
        }
        catch (Exception e)
        {
        }
      }
    }
  }

  /**
   * retries picks the charset: 0 uses the platform default, 1 UTF-8, 2 BIG5, 3 ISO8859_1, and any
   * other value the microedition.encoding property. It returns null for no data or empty data, and
   * "-1" if decoding throws.
   */
  public static String fetchText(final String url, final int method, final int retries)
  {
    final byte[] fileData = Authorize.fetchBytes(url, method, retries);
    if (fileData == null || fileData.length == 0)
    {
      return null;
    }
    else
    {
      final int len = fileData.length;
      try
      {
        // The last argument selects the character encoding
        switch (retries)
        {
          case 0:
            return new String(fileData, 0, len);

          case 1:
            return new String(fileData, 0, len, "UTF-8");

          case 2:
            return new String(fileData, 0, len, "BIG5");

          case 3:
            return new String(fileData, 0, len, "ISO8859_1");

          default:
            return new String(fileData, 0, len, System.getProperty("microedition.encoding"));
        }
      }
      catch (Exception e)
      {
        return "-1";
      }
    }
  }
}
