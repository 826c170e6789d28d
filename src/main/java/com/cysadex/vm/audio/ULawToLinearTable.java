package com.cysadex.vm.audio;

/**
 * The G.711 mu-law to 16-bit linear PCM table, indexed by the unsigned mu-law byte (0-255).
 */
public final class ULawToLinearTable {
    /**
     * Holds only the static table, so it is never instantiated.
     */
    private ULawToLinearTable() {}

    /** Bias added to the magnitude before encoding, per G.711. */
    private static final int BIAS = 0x84;

    public static final int[] ULAW_TO_LINEAR_16_BIT = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            // Mu-law bytes are sent with all bits inverted: sign, 3-bit exponent, 4-bit mantissa.
            int u = ~i & 0xFF;
            int exponent = (u >> 4) & 0x07;
            int mantissa = u & 0x0F;
            // For example, byte 0x00 gives u = 0xFF, exponent 7 and mantissa 15: ((120 + 132) <<
            // 7) - 132 = 32124, made negative by the sign bit. Byte 0xFF gives 0.
            int magnitude = (((mantissa << 3) + BIAS) << exponent) - BIAS;
            ULAW_TO_LINEAR_16_BIT[i] = ((u & 0x80) != 0) ? -magnitude : magnitude;
        }
    }
}
