/*
 * Collects int values in a Vector and returns them as a byte array, each value cut to its low 8
 * bits. When no value was added it returns null, not an empty array.
 */
import java.util.Vector;

public final class ByteList {
 private Vector values = new Vector();

 public final void add(int value) {
    this.values.addElement(new Integer(value));
 }

 public final byte[] toByteArray() {
    byte[] bytes = null;
    if(this.values.size() > 0) {
       bytes = new byte[this.values.size()];

       for(int index = 0; index < bytes.length; ++index) {
          bytes[index] = ((Integer)this.values.elementAt(index)).byteValue();
       }
    }

    return bytes;
 }
}
