package app.parcel;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Writes fields into a {@link Parcel} at its current position. Each field
 * starts with a header holding the field id and the size of the data that
 * follows.
 */
public abstract class ParcelWriter {

  /**
   * Starts the object header. Pass the returned position to
   * {@link #finishHeader(Parcel, int)} once all fields are written.
   */
  public static int beginHeader(Parcel dest) {
    // The object header uses the same long form as any variable-sized field, so its size can be
    // patched later.
    return writeHeaderStart(dest, 20293);
  }

  /**
   * Finishes the object header. The parameter should be the value returned by
   * {@link #beginHeader(Parcel)}.
   */
  public static void finishHeader(Parcel dest, int pos) {
    writeHeaderSize(dest, pos);
  }

  /**
   * Write a boolean value
   */
  public static void writeBoolean(Parcel parcel, int field, boolean value) {
    // A fixed-size field packs its size into the header word, so no separate size int follows.
    writeSmallHeader(parcel, field, 4);
    parcel.writeInt(value ? 1 : 0);
  }

  /**
   * Write a Bundle value
   */
  public static void writeBundle(Parcel parcel, int field,
      Bundle value, boolean wrap) {
    // A null value writes nothing unless wrap is set, and then a zero-size header marks the field
    // as present but empty.
    if (value == null) {
      if (wrap) {
        writeSmallHeader(parcel, field, 0);
      }
      return;
    }
    int pos = writeHeaderStart(parcel, field);
    parcel.writeBundle(value);
    writeHeaderSize(parcel, pos);
  }

  /**
   * Write a binder value.
   */
  public static void writeBinder(Parcel parcel, int field,
      IBinder value, boolean wrap) {
    if (value == null) {
      if (wrap) {
        writeSmallHeader(parcel, field, 0);
      }
      return;
    }
    int pos = writeHeaderStart(parcel, field);
    parcel.writeStrongBinder(value);
    writeHeaderSize(parcel, pos);
  }

  /**
   * Write an integer value
   */
  public static void writeInt(Parcel parcel, int field, int value) {
    writeSmallHeader(parcel, field, 4);
    parcel.writeInt(value);
  }

  /**
   * Write an integer array (or null)
   */
  public static void writeIntArray(Parcel parcel, int field,
      int[] value, boolean wrap) {
    if (value == null) {
      if (wrap) {
        writeSmallHeader(parcel, field, 0);
      }
      return;
    }
    int pos = writeHeaderStart(parcel, field);
    parcel.writeIntArray(value);
    writeHeaderSize(parcel, pos);
  }

  /**
   * Write a long value
   */
  public static void writeLong(Parcel parcel, int field, long value) {
    // Longs take eight bytes, so the packed size has to be 8 and not 4.
    writeSmallHeader(parcel, field, 8);
    parcel.writeLong(value);
  }

  /**
   * Write a {@link Parcelable} (or null)
   *
   * @param parcel The android.os.Parcel object to which the Parcelable is written.
   * @param field The field to use for this Parcelable.
   * @param value The Parcelable to write. Can be null.
   * @param parcelFlags Basic android.os.Parcelable flags.
   * @param wrap If true and value is null, a header with size 0 is written;
   *     if false and value is null, nothing is written.
   */
  public static <T extends Parcelable> void writeParcelable(
      Parcel parcel, int field,
      T value, int parcelFlags, boolean wrap) {
    if (value == null) {
      if (wrap) {
        writeSmallHeader(parcel, field, 0);
      }
      return;
    }
    int pos = writeHeaderStart(parcel, field);
    value.writeToParcel(parcel, parcelFlags);
    writeHeaderSize(parcel, pos);
  }

  /**
   * Write a String value
   */
  public static void writeString(Parcel parcel, int field,
      String value, boolean wrap) {
    if (value == null) {
      if (wrap) {
        writeSmallHeader(parcel, field, 0);
      }
      return;
    }
    int pos = writeHeaderStart(parcel, field);
    parcel.writeString(value);
    writeHeaderSize(parcel, pos);
  }

  /**
   * Write a String list (or null)
   */
  public static void writeStringList(Parcel parcel, int field,
      List value, boolean wrap) {
    if (value == null) {
      if (wrap) {
        writeSmallHeader(parcel, field, 0);
      }
      return;
    }
    int pos = writeHeaderStart(parcel, field);
    parcel.writeStringList(value);
    writeHeaderSize(parcel, pos);
  }

  /**
   * Write an array of Parcelable (or null)
   *
   * @param parcel The android.os.Parcel object to which the array is written.
   * @param field The field to use for this array.
   * @param value The array of Parcelable objects to write.  Can be null.
   * @param parcelableFlags Basic android.os.Parcelable flags
   * @param wrap If true and value is null, a header with size 0 is written;
   *     if false and value is null, nothing is written.
   */
  public static <T extends Parcelable> void writeParcelableArray(
      Parcel parcel, int field,
      T[] value, int parcelableFlags, boolean wrap) {
    if (value == null) {
      if (wrap) {
        writeSmallHeader(parcel, field, 0);
      }
      return;
    }
    int pos = writeHeaderStart(parcel, field);
    // Layout is the count, then for each element a 0 for null, or a size int followed by the data.
    int n = value.length;
    parcel.writeInt(n);
    for (int i = 0; i < n; i++) {
      T item = value[i];
      if (item == null) {
        parcel.writeInt(0);
      } else {
        writeSizedParcelable(parcel, item, parcelableFlags);
      }
    }
    writeHeaderSize(parcel, pos);
  }

  /**
   * Write a list of Parcelable (or null)
   *
   * @param parcel The android.os.Parcel object to which the list is written.
   * @param field The field to use for this list.
   * @param value The list of Parcelable objects to write. Can be null.
   * @param wrap If true and value is null, a header with size 0 is written;
   *     if false and value is null, nothing is written.
   */
  public static <T extends Parcelable> void writeParcelableList(
      Parcel parcel, int field,
      List<T> value, boolean wrap) {
    if (value == null) {
      if (wrap) {
        writeSmallHeader(parcel, field, 0);
      }
      return;
    }
    int pos = writeHeaderStart(parcel, field);
    int n = value.size();
    parcel.writeInt(n);
    for (int i = 0; i < n; i++) {
      T item = value.get(i);
      if (item == null) {
        parcel.writeInt(0);
      } else {
        // List elements are always written with flags 0, unlike the array form, which passes its
        // flags through.
        writeSizedParcelable(parcel, item, 0);
      }
    }
    writeHeaderSize(parcel, pos);
  }

  /**
   * Write the start of a field header, and return the start position of the
   * field data itself, i.e., where to call writeHeaderSize to write the size.
   */
  private static int writeHeaderStart(Parcel parcel, int field) {
    // Setting the upper 16 bits to all ones marks a long header whose size sits in the int that
    // follows.
    parcel.writeInt(0xffff0000 | field);
    // This is a placeholder size that writeHeaderSize overwrites once the data length is known.
    parcel.writeInt(0);
    return parcel.dataPosition();
  }

  /**
   * Write the size of a field.
   */
  private static void writeHeaderSize(Parcel parcel, int pos) {
    int after = parcel.dataPosition();
    // The size int lies just before pos, so the code steps back four bytes and then returns to the
    // end of the data.
    parcel.setDataPosition(pos - 4);
    // For example, data from 100 to 140 stores 40, which leaves out the header itself.
    parcel.writeInt(after - pos);
    parcel.setDataPosition(after);
  }

  /**
   * Write a field header with the size packed into the upper 16 bits.
   */
  private static void writeSmallHeader(Parcel parcel, int field, int size) {
    // The field id has to fit in 16 bits, or it runs into the size bits. For example, size 4 and
    // field 2 give 0x00040002.
    parcel.writeInt((size << 16) | field);
  }

  /**
   * Write an object inside a length-prefixed block.
   */
  private static <T extends Parcelable> void writeSizedParcelable(
      Parcel parcel, T p, int parcelableFlags) {
    int sizePos = parcel.dataPosition();
    // This is a placeholder for the byte length of the object, patched once it has been written.
    parcel.writeInt(1);
    int startPos = parcel.dataPosition();
    p.writeToParcel(parcel, parcelableFlags);
    int endPos = parcel.dataPosition();
    parcel.setDataPosition(sizePos);
    parcel.writeInt(endPos - startPos);
    parcel.setDataPosition(endPos);
  }

}
