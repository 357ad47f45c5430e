/*
 * Keeps typed settings as key-value records in one record store named Settings. Each record begins
 * with the key written by writeUTF, followed by the value encoded by the matching put method. A
 * value must therefore be read with the getter of its own type; another getter decodes the bytes
 * differently or, when too few remain, returns its default. Put methods pass finished records to
 * saveRecord, and get methods use findRecord. The store is opened lazily and shared through a
 * static field.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SettingsStore {

    private static RecordStore store;

    private static void openStore() {
        // Opens or creates the store once and caches it. If opening fails, store stays null,
        // getters return their defaults and put methods store nothing.
        if (store == null) {
            try {
                store = RecordStore.openRecordStore("Settings", true);
            } catch (RecordStoreException e) {
                store = null;
            }
        }
    }

    private static DataInputStream findRecord(String key) {
        openStore();
        if (store == null) {
            return null;
        }

        try {
            // Scans every record in no defined order, so each lookup costs time in proportion to
            // the record count. Records whose key cannot be read are skipped by the inner catch.
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            while (enumeration.hasNextElement()) {
                int index = enumeration.nextRecordId();
                byte[] data = store.getRecord(index);
                try {
                    DataInputStream reader = new DataInputStream(new ByteArrayInputStream(data));
                    if (reader.readUTF().equals(key))
                    {
                        // The stream is left positioned just after the key, ready for the caller
                        // to read the value.
                        return reader;
                    }
                } catch (Exception ex) {
                    // ignore
                }
            }
        } catch (RecordStoreException e) {
            // no-op
        }

        return null;
    }

    private static void saveRecord(String key, byte[] data) {
        openStore();
        if (store == null) {
            return;
        }

        try {
            boolean found = false;
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            while (enumeration.hasNextElement()) {
                int index = enumeration.nextRecordId();
                byte[] existingData = store.getRecord(index);
                try {
                    DataInputStream reader = new DataInputStream(new ByteArrayInputStream(
                            existingData));
                    String existingKey = reader.readUTF();
                    if (existingKey.equals(key)) {
                        // Replaces the whole record of the first matching key, so a key normally
                        // has one record.
                        store.setRecord(index, data, 0, data.length);
                        found = true;
                        break;
                    }
                } catch (Exception ex) {
                    // ignore
                }
            }
            if (!found) {
                // A key not yet present gets a new record.
                store.addRecord(data, 0, data.length);
            }
        } catch (RecordStoreException e) {
            // ignore
        }
    }

    public static void putBytes(String key, byte[] value) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream writer = new DataOutputStream(buffer);

        try {
            writer.writeUTF(key);
            // Writes the raw bytes with no length prefix, so getBytes takes everything after the
            // key as the value.
            writer.write(value);
            writer.close();

            saveRecord(key, buffer.toByteArray());
        } catch (IOException e) {
            // ignore
        }
    }

    public static byte[] getBytes(String key, byte[] defaultValue) {
        DataInputStream reader = findRecord(key);
        if (reader != null) {
            try {
                // available() gives the bytes left after the key, which is the whole stored value.
                byte[] result = new byte[reader.available()];
                reader.read(result);
                return result;
            } catch (IOException e) {
                // ignore
            }
        }
        return defaultValue;
    }

    public static void reset() {
        if (store != null) {
            try {
                // The store is closed first because a record store that is still open cannot be
                // deleted.
                store.closeRecordStore();
            } catch (RecordStoreException ex) {
                // ignore
            }
        }
        try {
            // When no store exists yet, deleteRecordStore throws and store becomes null; the next
            // openStore call then creates it.
            RecordStore.deleteRecordStore("Settings");
            store = RecordStore.openRecordStore("Settings", true);
        } catch (RecordStoreException ex) {
            store = null;
        }
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        DataInputStream reader = findRecord(key);
        if (reader != null) {
            try {
                return reader.readBoolean();
            } catch (IOException e) {
                // ignore
            }
        }
        return defaultValue;
    }

    public static void putBoolean(String key, boolean value) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream writer = new DataOutputStream(buffer);

        try {
            writer.writeUTF(key);
            writer.writeBoolean(value);
            writer.close();

            saveRecord(key, buffer.toByteArray());
        } catch (IOException e) {
            // ignore
        }
    }

    public static long getLong(String key, long defaultValue) {
        DataInputStream reader = findRecord(key);
        if (reader != null) {
            try {
                return reader.readLong();
            } catch (IOException e) {
                // ignore
            }
        }
        return defaultValue;
    }

    public static void putLong(String key, long value) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream writer = new DataOutputStream(buffer);

        try {
            writer.writeUTF(key);
            writer.writeLong(value);
            writer.close();

            saveRecord(key, buffer.toByteArray());
        } catch (IOException e) {
            // ignore
        }
    }

    public static String getString(String key) {
        DataInputStream reader = findRecord(key);
        if (reader != null) {
            try {
                return reader.readUTF();
            } catch (IOException e) {
                // ignore
            }
        }
        // Returns null for a missing key, a missing store or an unreadable value; the two-argument
        // overload substitutes a default.
        return null;
    }

    public static void putString(String key, String value) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream writer = new DataOutputStream(buffer);

        try {
            writer.writeUTF(key);
            // A key or value whose modified UTF-8 form exceeds 65535 bytes makes writeUTF throw,
            // and the setting is silently not saved.
            writer.writeUTF(value);
            writer.close();

            saveRecord(key, buffer.toByteArray());
        } catch (IOException e) {
            // ignore
        }
    }

    public static Date getDate(String key) {
        long milliseconds = getLong(key, -1);
        // A missing key gives the default of -1, which maps to null, and so does a stored time of
        // zero or less.
        return milliseconds > 0 ? new Date(milliseconds) : null;
    }

    public static void putDate(String key, Date value) {
        putLong(key, value.getTime());
    }
    public static String getString(String key, String defaultValue) {
        String value = getString(key);
        return value != null ? value : defaultValue;
    }

    public static int getInt(String key, int defaultValue) {
        DataInputStream reader = findRecord(key);
        if (reader != null) {
            try {
                return reader.readInt();
            } catch (IOException e) {
                // ignore
            }
        }
        return defaultValue;
    }

    /**
     * Example: putInt("bufferupdate", 5) stores 18 bytes: a two-byte length of 12, the 12 key
     * characters, then 00 00 00 05.
     */
    public static void putInt(String key, int value) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream writer = new DataOutputStream(buffer);

        try {
            writer.writeUTF(key);
            writer.writeInt(value);
            writer.close();

            saveRecord(key, buffer.toByteArray());
        } catch (IOException e) {
            // ignore
        }
    }
}
