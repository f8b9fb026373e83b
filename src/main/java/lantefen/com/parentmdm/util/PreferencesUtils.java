/*
 * Wraps one named SharedPreferences file in getter and setter pairs keyed by string, and every
 * write goes through apply(). Doubles use the long slot through their raw bit pattern.
 * Serializable objects and arrays go through readObjectForKey and writeObjectForKey, which turn
 * Java serialization bytes into Base64 text stored as an ordinary string value. Getters for plain
 * types return the given default when a key is absent, and object getters return null. A class
 * mismatch in stored data is passed on to callers of the array getter but becomes null for single
 * objects.
 */
package lantefen.com.parentmdm.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Set;

/**
 * Typed access to the app's SharedPreferences file (Constants.PREF_NAME). Doubles are stored as
 * their long bits, serializable objects as Base64 text of their Java serialization.
 */
public class PreferencesUtils {

    private SharedPreferences prefs;

    public PreferencesUtils(Context context) {
        // MODE_PRIVATE keeps the file to this app. Every instance opens the same file name, so all
        // instances read and write the same values.
        prefs = context.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
    }

    public void resetAllPreferences() {
        // apply() commits in memory at once and writes to disk in the background, so a read
        // straight after already sees the cleared state.
        prefs.edit().clear().apply();
    }

    public boolean isExist(String key) {
        return prefs.contains(key);
    }

    public void removeKey(String key) {
        prefs.edit().remove(key).apply();
    }

    public String getStringForKey(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void setStringForKey(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public int getIntForKey(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public void setIntForKey(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public long getLongForKey(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public void setLongForKey(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public boolean getBoolForKey(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void setBoolForKey(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public double getDoubleForKey(String key, double defValue) {
        // The default is turned into bits first so that an absent key decodes back to exactly
        // defValue. For example, 1.5 is stored as its 64-bit pattern and reads back as 1.5.
        return Double.longBitsToDouble(prefs.getLong(key, Double.doubleToRawLongBits(defValue)));
    }

    public void setDoubleForKey(String key, double value) {
        prefs.edit().putLong(key, Double.doubleToRawLongBits(value)).apply();
    }

    /**
     * The returned set belongs to SharedPreferences: copy it before changing it.
     */
    public Set<String> getStringSetForKey(String key, Set<String> defValue) {
        return prefs.getStringSet(key, defValue);
    }

    public void setStringSetForKey(String key, Set<String> value) {
        prefs.edit().putStringSet(key, value).apply();
    }

    /**
     * Returns null when the key is absent or its value cannot be read.
     */
    public Serializable getSerializableForKey(String key) {
        try {
            // Only this single-object path swallows InvalidClassException into null. The array
            // getter lets the caller decide what to do.
            return (Serializable) readObjectForKey(key);
        } catch (InvalidClassException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setSerializableForKey(String key, Serializable value) {
        writeObjectForKey(key, value);
    }

    /**
     * Returns the stored array as an array of type's class (type only gives the class), or null
     * when the key is absent or unreadable. Throws when the stored classes no longer match the
     * app's.
     */
    @SuppressWarnings("unchecked")
    public <T extends Serializable> T[] getSerializableArrayForKey(String key, T[] type) throws InvalidClassException {
        // An absent or unreadable key gives null, so the check must come before copyOf.
        Object[] stored = (Object[]) readObjectForKey(key);
        if (stored == null) {
            return null;
        }
        // copyOf builds a new array whose class is type's class. For example, passing new
        // String[0] turns a stored Object[] of Strings into a String[]. An element of another
        // class makes the copy throw ArrayStoreException.
        return Arrays.copyOf(stored, stored.length, (Class<? extends T[]>) type.getClass());
    }

    public void setSerializableArrayForKey(String key, Serializable[] value) {
        writeObjectForKey(key, value);
    }

    private Object readObjectForKey(String key) throws InvalidClassException {
        // The stored value is plain text, so a missing key is the only case that returns null
        // before decoding.
        String text = prefs.getString(key, null);
        if (text == null) {
            return null;
        }
        try {
            // Base64.DEFAULT matches the flags used in writeObjectForKey, so the decoded bytes are
            // exactly the serialized stream.
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.DEFAULT)));
            Object o = in.readObject();
            in.close();
            return o;
        } catch (InvalidClassException e) {
            // InvalidClassException is a subclass of IOException, so it has to be caught first.
            // Otherwise the catch below would turn it into null.
            throw e;
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void writeObjectForKey(String key, Object value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.close();
            // The object stream is closed before toByteArray so its buffered bytes are flushed
            // into the array.
            prefs.edit().putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)).apply();
        } catch (IOException e) {
            // If serialization fails, for example on a non-serializable field
            // (NotSerializableException), nothing is written and the old value under key stays.
            e.printStackTrace();
        }
    }
}
