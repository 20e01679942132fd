/*
 * Reversibly scrambles short strings over a 64-character alphabet by adding a pseudo-random
 * sequence to each character's index, modulo 64. A random start value from 1 to 63 is written as
 * the first output character and seeds a linear congruential generator; decryption reads that
 * character back, rebuilds the same sequence and subtracts it. Characters outside the alphabet
 * pass through unchanged but still advance the generator, which keeps both sides in step.
 */
package com.solvilio.dataman.sdk.cognamer.records;

import java.util.Random;

final class Encrypt {

    /**
     * These offsets match positions in LUT: lower case starts at 0, digits at 26, underscore is
     * 36, hyphen is 37, and upper case starts at 38.
     */
    private static final int OFFSET_A = 38;
    private static final int OFFSET_MINUS = 37;
    private static final int OFFSET_US = 36;
    private static final int OFFSET_0 = 26;

    private static final int MULTIPLIER = 3417;
    private static final int ADDER = 23;
    private static final int RAND_MASK = 4064;

    private static class SeedValue {
        int seed;
        int value;
    }

    /**
     * Emulates an unsigned right shift; av_random masks its argument to a non-negative value, so
     * only the first branch runs from there.
     */
    private static int URShift(int number, int bits) {
        if (number >= 0) {
            return number >> bits;
        } else {
            return (number >> bits) + (2 << ~bits);
        }
    }

    /**
     * One step computes value * MULTIPLIER + ADDER, keeps bits 5 to 11 and shifts them down by 4,
     * giving an even number from 0 to 254. For example, seed 1 sets value to -1, the step gives
     * -3394, and -3394 & 4064 = 672, so 42 is returned.
     */
    private static int av_random(SeedValue seedval) {
        /* A nonzero seed reinitializes the generator state */
        if (seedval.seed != 0)
            seedval.value = seedval.seed * -1;

        seedval.value = ((seedval.value) * MULTIPLIER) + ADDER;
        return (int) URShift((seedval.value) & RAND_MASK, 4);
    }

    /**
     * Returns the character's LUT index, or the negated byte value for anything outside the
     * alphabet, so callers can tell the two cases apart by sign.
     */
    private static int get_offset(byte data) {
        int temp = data & 0xFF;

        if (temp >= 'a' && temp <= 'z') {
            temp -= 'a';
        } else if (temp >= 'A' && temp <= 'Z') {
            temp -= 'A';
            temp += OFFSET_A;
        } else if (temp >= '0' && temp <= '9') {
            temp -= '0';
            temp += OFFSET_0;
        } else if (temp == '_') {
            temp = OFFSET_US;
        } else if (temp == '-') {
            temp = OFFSET_MINUS;
        } else {
            /* character offset cannot be determined - so return it directly */
            temp = -temp;
        }

        return temp;
    }

    private static byte[] LUT;

    static {
        try {
            // [a-zA-Z0-9_-]{64}
            int n = 0;
            // Fills the 64 entries in the order a-z, 0-9, '_', '-', A-Z; get_offset is the exact
            // inverse of this order.
            LUT = new byte[0x40];

            for (n = 0; n <= (int) 'z' - (int) 'a'; ++n) {
                LUT[n] = (byte) (n + (int) 'a');
            }

            for(int a = (int) '0'; a <= (int) '9'; ++a) {
                LUT[n++] = (byte) a;
            }
            LUT[n++] = (byte) '_';
            LUT[n++] = (byte) '-';

            for(int a = (int) 'A'; a <= (int) 'Z'; ++a) {
                LUT[n++] = (byte) a;
            }
        } catch (Exception e) {
            LUT = null;
        }
    }

    private Encrypt() {
        // Utility class
    }

    public static byte[] av_encrypt(String  toEncrypt) {

        if(toEncrypt == null || toEncrypt.length() == 0) {
            return new byte[0];
        }

        byte[] in = null;
        try {
            in = toEncrypt.getBytes("UTF-8");
        } catch (Exception e) {
        }

        return av_encrypt(in);
    }

    public static byte[] av_encrypt(byte[] toEncrypt) {
        if(toEncrypt == null || toEncrypt.length == 0) {
            return new byte[0];
        }

        byte[] out = new byte[toEncrypt.length + 1];

        int last_char = 0;
        int random = 0;
        int offset = 0;
        int tmp_byte;
        SeedValue sv = new SeedValue();

        if (toEncrypt.length == 0) {
            return null;
        }

        // The start value is in 1 to 63, so the header character is never LUT[0]; the decrypt side
        // recovers it with get_offset.
        random = (int) (new Random().nextDouble() * 63.0) + 1;

        out[last_char] = LUT[random & 0x3F];

        sv.seed = random;
        // The seed is applied once and must then be zeroed, because while it stays nonzero each
        // call restarts the sequence from the same value.
        av_random(sv);

        /* initialize the index */
        sv.seed = 0;

        for (last_char = 0; last_char < toEncrypt.length; last_char++) {
            random = av_random(sv) % 64;
            offset = get_offset(toEncrypt[last_char]);

            // For example, 'c' has offset 2; with random 60, (60 + 2) % 64 = 62, and LUT[62] is
            // 'Y'.
            if (offset >= 0) {
                /* found offset into letter set - use modulo (%64) operator to randomize it */
                tmp_byte = (random + offset) % 64;
                out[last_char + 1] = LUT[tmp_byte];
            } else {
                /* invalid character from input string - store ascii value instead */
                out[last_char + 1] = (byte) (-offset);
            }
        }

        return out;
    }

    public static String av_decrypt(String toDecrypt) {
        if(toDecrypt == null || toDecrypt.isEmpty()) {
            return "";
        }

        char[] src = toDecrypt.toCharArray();

        byte[] in = new byte[src.length];
        for(int n = 0; n < src.length; ++n) {
            in[n] = (byte) src[n];
        }

        byte[] decrypted = av_decrypt(in);

        char[] decr = new char[decrypted.length];
        for(int i = 0; i < decr.length; ++i) {
            decr[i] = (char) decrypted[i];
        }

        return new String(decr);
    }

    public static byte[] av_decrypt(byte[] toDecrypt) {
        if(toDecrypt == null || toDecrypt.length == 0) {
            return new byte[0];
        }

        // The output is one byte shorter because the first input character only carries the seed.
        byte[] out = new byte[toDecrypt.length - 1];

        int last_char = 0;
        int random = 0;
        int offset = 0;
        int tmp_byte = 0;
        SeedValue sv = new SeedValue();

        /* get the first letter which represents the random state */
        sv.seed = get_offset(toDecrypt[0]);

        /* the seed value is only used to init the random function, so */
        /* just zero it out immediately afterwards */
        av_random(sv);
        sv.seed = 0;

        /* initialize the index */
        last_char = 1;

        while (last_char < toDecrypt.length) {
            random = av_random(sv) % 64;
            offset = get_offset(toDecrypt[last_char]);

            if (offset >= 0) {
                /* found offset into letter set - undo the modulo (%64) randomization */
                tmp_byte = offset;
                // Reverses the encryption example: 'Y' gives offset 62, and 62 - 60 = 2, which
                // maps back to 'c'; a negative difference wraps by adding 64.
                tmp_byte -= random;
                if (tmp_byte < 0)
                    tmp_byte += 64;

                out[last_char - 1] = LUT[tmp_byte];
            } else {
                /* invalid character from input string - recover ascii value */
                out[last_char - 1] = (byte)(-offset);
            }

            last_char++;
        }

        return out;
    }
}
