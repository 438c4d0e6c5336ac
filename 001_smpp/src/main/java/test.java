/*
 * Prints how esm_class bits read back from a Message for three set values, showing each value and
 * its 0x02 bit in binary and as a flag.
 */
import ru.aurorisoft.smpp.Message;

public class test {

    public test() {
    }

    public static void main(String[] args) {
        Message m = new Message();
        m.setEsmClass((byte)2);
        System.out.println(Integer.toBinaryString(m.getEsmClass()));
        System.out.println(Integer.toBinaryString(2));
        System.out.println(Integer.toBinaryString(m.getEsmClass() & 0x02));
        System.out.println((m.getEsmClass() & 0x02) == 0x02);
        System.out.println(m.getEsmClass() & 0x02 & 0xff);

        // 0x04|0x40 is 0x44, binary 1000100. Bit 0x02 is clear, so this prints false and 0.
        m.setEsmClass((byte) (0x04 | 0x40));
        System.out.println(Integer.toBinaryString(m.getEsmClass()));
        System.out.println(Integer.toBinaryString(2));
        System.out.println(Integer.toBinaryString(m.getEsmClass() & 0x02));
        System.out.println((m.getEsmClass() & 0x02) == 0x02);
        System.out.println(m.getEsmClass() & 0x02 & 0xff);


        // 0x01|0x02|0x40 is 0x43, binary 1000011. Bit 0x02 is set, so this prints true and 2.
        m.setEsmClass((byte) (0x01 | 0x02 | 0x40));
        System.out.println(Integer.toBinaryString(m.getEsmClass()));
        System.out.println(Integer.toBinaryString(2));
        System.out.println(Integer.toBinaryString(m.getEsmClass() & 0x02));
        System.out.println((m.getEsmClass() & 0x02) == 0x02);
        System.out.println(m.getEsmClass() & 0x02 & 0xff);
    }

}
