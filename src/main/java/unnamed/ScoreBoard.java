/*
 * Keeps 11 long values as one text record in the record store "RecordData", each written in
 * decimal and followed by '/'. Slots 0 to 4 are a descending top-five list and slot 5 is a
 * counter. load reads record 1, or creates it filled with zeros, and save rewrites it.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class ScoreBoard {
    private String name;
    private RecordStore store = null;
    public long[] scores;

    public ScoreBoard(){
        scores = new long[11];
        name = "RecordData";
    }

    public void incrementCount(){
        ++ scores[5];
    }
    /**
     * Finds the first slot with a smaller value, so ties go after existing equal scores, then
     * shifts slots i to 3 down one and drops slot 4. For example, [90,70,50,0,0] plus 60 gives i=2
     * and [90,70,60,50,0]. A score not greater than slot 4 is ignored.
     */
    public void addScore(long score){
        int i = 0;
        for(;i < 5;i ++){
            if(score > scores[i]){
                break;
            }
        }
        if(i >= 5){ //弃采
            return;
        }

        for(int j = 3;j >= i;j --){
            scores[j + 1] = scores[j];
        }
        scores[i] = score;
    }

    /**
     * Each field up to '/' is parsed with Integer.parseInt, so a stored value outside int range
     * throws NumberFormatException, which the RecordStoreException handler does not catch. A new
     * store gets "0/" eleven times.
     */
    public void load(){
        try{
            store = RecordStore.openRecordStore(name, true);
            String str = "";
            if(store.getNumRecords() != 0){
                byte [] bys = store.getRecord(1);
                str += new String(bys);

                store.closeRecordStore();

                    int j = 0;
                    for(int i = 0;i < scores.length;i ++){
                        int k = str.indexOf('/', j);
                        if(k == -1){
                            break;
                        }
                        scores[i] = Integer.parseInt(str.substring(j, k));
                        j = k + 1;
                    }
                    // Returns early because the store was already closed above.
                    return;
            }else{
                int i = 0;
                for(;i < scores.length;i ++){
                    str += 0;
                    str += '/';
                }
                byte[] bys = str.getBytes();
                store.addRecord(bys, 0, bys.length);
            }
            
            store.closeRecordStore();
        }catch(RecordStoreException e){
            try{
                store.closeRecordStore();
            }catch(Exception closed){
            }
        }
    }
    /**
     * setRecord(1) needs load to have created the record; a failure is caught and the store is
     * closed.
     */
    public void save(){
        try{
            String str = "";
            for(int i = 0;i < scores.length;i ++){
                str += scores[i];
                str += '/';
            }

            byte[] bys = str.getBytes();
            store = RecordStore.openRecordStore(name, true);
            store.setRecord(1, bys, 0, bys.length);
            store.closeRecordStore();
        }catch(RecordStoreException e){
            try{
                store.closeRecordStore();
            }catch(Exception closed){
            }
        }
    }

}
