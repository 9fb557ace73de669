/*
 * Keeps trial data in the record store "jms". Record 1 is a 22-byte header holding the start time,
 * the last-use time, a locked flag and a use count. Record 2 is a payload of dataSize bytes. open
 * creates or loads both records, touch updates and saves the header, and isExpired judges the
 * trial by days or by count. Helpers also read string lists and sound lists from JAR resources.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RecordStorage {

    private static RecordStore store = null;
    private static int counter = 0;

    public static Hashtable cache = new Hashtable();
    public static Hashtable entries;
    public static byte[] header;
    public static byte[] payload;

    public static int dataSize;

    public static long startTime;
    public static long lastTime;
    public static boolean locked = false;
    public static int count = 0;

    /**
     * The layout is int 4 + long 8 + long 8 + boolean 1 + byte 1 = 22 bytes, which exactly fills
     * header. count is written as one byte and read back unsigned, so 256 comes back as 0.
     * RecordOutputStream.close stores the bytes as record 1.
     */
    private static void writeHeader() throws IOException {
        DataOutputStream out = RecordOutputStream.create(1, header, 0);
        try {
            out.writeInt(0); //预留长度
            out.writeLong(startTime);
            out.writeLong(lastTime);
            out.writeBoolean(locked);
            out.writeByte(count);
            out.flush();
        } finally {
            out.close();
        }
    }

    /**
     * With fewer than two records, it adds the header and then the payload so that they get ids 1
     * and 2, and it starts both timestamps now. Otherwise it reads both records and parses the
     * header. The store is closed in every case.
     */
    public static void open(int dataSize, String defaultScroe,  LoadListener listener) throws IOException {
        entries = new Hashtable();
        try {
            ensureOpen(true);
            
            if (store.getNumRecords() < 2) {
                header = new byte[22];
                store.addRecord(header, 0, header.length); //初始头
                startTime = lastTime = System.currentTimeMillis();
                writeHeader();
                
                RecordStorage.dataSize = dataSize;
                payload = new byte[RecordStorage.dataSize];
                store.addRecord(payload, 0, payload.length);
            } else {
                header = store.getRecord(1);
                payload  = store.getRecord(2);
                RecordStorage.dataSize = dataSize;
                
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(header, 0, 22));
                try{
                    in.readInt();
                    startTime = in.readLong();
                    lastTime = in.readLong();
                    locked = in.readBoolean();
                    count = in.readUnsignedByte();
                }finally{
                    in.close();
                }
            }
        } catch (RecordStoreException e) {
            throw new IOException(e.getMessage());
        }finally{
            close(false);
        }
    }

    /**
     * finish restarts the trial clock and resets count to 0, and count then rises unless locked,
     * so a finish on an unlocked store leaves count at 1.
     */
    public static void touch(boolean finish) throws IOException{
        lastTime = System.currentTimeMillis();
        if(finish){
            startTime = lastTime;
            count = 0;
        }
        if(!locked){
            count ++;
        }
        writeHeader();
    }
    
    /**
     * A positive value is a number of days: the trial has expired if the clock reads earlier than
     * lastTime, or if more than value days have passed since startTime. For example, 3 allows
     * 259,200,000 ms, and the long cast keeps 30 days (2,592,000,000 ms) from overflowing an int.
     * Zero or less is a count limit: -5 expires once count reaches 5, and 0 is always expired.
     */
    public static boolean isExpired(int value){
        if(value > 0){ //剩余时间
            long now = System.currentTimeMillis();
            if(now < lastTime || //跳回了过去
             (now - startTime) > (long)value * 1000 * 60 * 60 * 24
                    ){
                return true;
            }
            return false;
        }
        return count >= -value; //游戏次数
        
    }
    
    /**
     * The name is resolved from the JAR root. getResourceAsStream returns null for a missing
     * resource, so the failure shows up on the first read.
     */
    public static DataInputStream openResource(String resourceName) throws IOException {
        return new DataInputStream(AppController.midlet.getClass().getResourceAsStream('/' + resourceName)); //输入二进制文件
    }

    /**
     * The format is an unsigned 16-bit count followed by that many modified UTF-8 strings; the
     * listener advances once per string.
     */
    public static String[] readStrings(String resourceName, LoadListener listener) throws IOException {
        DataInputStream in = openResource(resourceName);
        String[] strings;
        try {
            strings = new String[in.readUnsignedShort()];
            for (int i = 0; i < strings.length; ++i) {
                strings[i] = in.readUTF();
                if (listener != null) {
                    listener.advance(strings[i]);
                }
            }
        } finally {
            in.close();
        }
        return strings;
    }
    /**
     * An exception while opening a sound, or thrown from the listener, leaves that slot null and
     * moves on to the next name.
     */
    public static SoundPlayer[] loadSounds(String resourceName, LoadListener listener) throws IOException {
        String[] names = readStrings(resourceName, listener);
        SoundPlayer[] sounds = new SoundPlayer[names.length];
        for (int i = 0; i < sounds.length; ++i) {
            try {
                sounds[i] = SoundPlayer.open(names[i]);
                if (listener != null) {
                    listener.advance(sounds[i]);
                }
            } catch (Throwable e) {}
        }
        return sounds;
    }

    /**
     * With force false, it keeps closing until closeRecordStore throws, because each open needs
     * its own close before the store is really closed. store is nulled so that ensureOpen opens it
     * again next time.
     */
    private static void close(boolean force) {
        try {
            ensureOpen(false);
            // without force, keep closing until the store is fully closed
            do {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                    break;
                }
            } while (!force);
        } catch (RecordStoreException e) {}
        store = null;
    }

    /**
     * Opens lazily; with create false, a missing store throws.
     */
    private static void ensureOpen(boolean create) throws RecordStoreException {
        if (store == null) {
            store = RecordStore.openRecordStore("jms", create);
        }
    }
}
