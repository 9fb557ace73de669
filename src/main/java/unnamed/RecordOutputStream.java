/*
 * A DataOutputStream that collects writes in memory. On close it copies them into a
 * caller-supplied byte array at the given offset and stores that whole array as record recordId of
 * the record store "jms". The store is opened with create false, so it must already exist.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public class RecordOutputStream extends DataOutputStream {

    public static DataOutputStream create(int id, byte[] data, int offset) {
        return new RecordOutputStream(new ByteArrayOutputStream(), id, data, offset);
    }

    /**
     * If more bytes were written than recordData holds after offset, arraycopy throws an
     * IndexOutOfBoundsException rather than an IOException. Record store failures are turned into
     * IOException, and the store is closed in every case.
     */
    public void close() throws IOException {
        RecordStore out = null;
        try {
            buffer.flush();
            byte[] data = buffer.toByteArray();
            System.arraycopy(data, 0, recordData, offset, data.length);
            out = RecordStore.openRecordStore("jms", false);
            out.setRecord(recordId, recordData, 0, recordData.length);
        } catch (RecordStoreFullException e) {
            throw new IOException("存储空间已满");
        } catch (RecordStoreException e) {
            throw new IOException(e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.closeRecordStore();
                } catch (RecordStoreException e) {}
            }
        }
    }

    private RecordOutputStream(ByteArrayOutputStream buffer, int id, byte[] data, int offset) {
        super(buffer);
        this.buffer = buffer;
        this.recordId = id;
        this.recordData = data;
        this.offset = offset;
    }

    public ByteArrayOutputStream buffer;
    public int recordId, offset;
    public byte[] recordData;
}
