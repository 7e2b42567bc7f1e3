/*
 * Writes one field of each kind with ParcelWriter inside an object header, then rewinds and reads
 * the parcel back int by int. It checks each field's header, size and data in write order, and
 * that reading stops exactly where writing ended.
 */
package app.parcel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcel;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelWriterTest {
  /** Reads a variable-sized field's header, lets the reader take its data, and checks its size. */
  private static void assertVariableField(Parcel parcel, int field, Runnable reader) {
    // A variable-sized field's header has all 16 high bits set and the field number in the low 16,
    // so field 5 reads 0xffff0005; the next int is its data's byte count.
    assertEquals(0xffff0000 | field, parcel.readInt());
    int size = parcel.readInt();
    int start = parcel.dataPosition();
    reader.run();
    assertEquals(size, parcel.dataPosition() - start);
  }

  @Test
  public void eachFieldIsWrittenWithItsHeaderAndSize() {
    Bundle bundle = new Bundle();
    bundle.putString("kho", "Hà Nội");
    Parcel parcel = Parcel.obtain();
    int object = ParcelWriter.beginHeader(parcel);
    ParcelWriter.writeBoolean(parcel, 2, true);
    ParcelWriter.writeInt(parcel, 3, 42);
    ParcelWriter.writeLong(parcel, 4, 1L << 40);
    ParcelWriter.writeString(parcel, 5, "bàn gỗ", false);
    ParcelWriter.writeString(parcel, 6, null, true);
    ParcelWriter.writeString(parcel, 7, null, false);
    ParcelWriter.writeBundle(parcel, 8, bundle, false);
    ParcelWriter.writeIntArray(parcel, 9, new int[] { 1, 2, 3 }, false);
    ParcelWriter.writeStringList(parcel, 10, Arrays.asList("a", "b"), false);
    ParcelWriter.writeParcelable(parcel, 11, new Point(1, 2), 0, false);
    ParcelWriter.writeParcelableArray(parcel, 12, new Point[] { new Point(3, 4), null }, 0, false);
    ParcelWriter.writeParcelableList(parcel, 13, Arrays.asList(new Point(5, 6)), false);
    ParcelWriter.finishHeader(parcel, object);
    int end = parcel.dataPosition();

    parcel.setDataPosition(0);
    assertEquals(0xffff4f45, parcel.readInt());
    // The second int counts the bytes after the header's two ints, hence end minus 8.
    assertEquals(end - 8, parcel.readInt());
    // A fixed-size field is one int, with the size in the high 16 bits and the field number in the
    // low 16: field 2 has 4 bytes, which hold the boolean as 1.
    assertEquals(0x00040002, parcel.readInt());
    assertEquals(1, parcel.readInt());
    assertEquals(0x00040003, parcel.readInt());
    assertEquals(42, parcel.readInt());
    // A long takes 8 bytes, so field 4's header reads 0x00080004.
    assertEquals(0x00080004, parcel.readInt());
    assertEquals(1L << 40, parcel.readLong());
    assertVariableField(parcel, 5, () -> assertEquals("bàn gỗ", parcel.readString()));
    // A null with wrap is a header of size 0; without wrap it leaves no trace.
    assertEquals(0x00000006, parcel.readInt());
    assertVariableField(parcel, 8, () -> assertEquals("Hà Nội", parcel.readBundle(getClass().getClassLoader()).getString("kho")));
    assertVariableField(parcel, 9, () -> assertArrayEquals(new int[] { 1, 2, 3 }, parcel.createIntArray()));
    assertVariableField(parcel, 10, () -> assertEquals(Arrays.asList("a", "b"), parcel.createStringArrayList()));
    assertVariableField(parcel, 11, () -> assertArrayEquals(new int[] { 1, 2 }, new int[] { parcel.readInt(), parcel.readInt() }));
    // The array is a count of 2, then 8 as the first point's byte size before its two ints, then 0
    // for the null element.
    assertVariableField(parcel, 12, () -> assertArrayEquals(
      new int[] { 2, 8, 3, 4, 0 },
      new int[] { parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt() }));
    // Same layout for the list: a count of 1, the point's size 8, then its coordinates.
    assertVariableField(parcel, 13, () -> assertArrayEquals(
      new int[] { 1, 8, 5, 6 },
      new int[] { parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt() }));
    assertEquals(end, parcel.dataPosition());
    parcel.recycle();
  }
}
