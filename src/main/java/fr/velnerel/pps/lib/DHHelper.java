package fr.velnerel.pps.lib;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Modular exponentiation helper: B = g^k mod p, and the shared value = A^k mod p once setA has
 * supplied the peer's A.
 */
class DHHelper {
    BigInteger g;
    BigInteger p;
    BigInteger k;
    private BigInteger mA;

    /**
     * Small int parameters, so only suitable for toy groups.
     */
    public DHHelper(int g, int p, int k) {
        init(BigInteger.valueOf(g), BigInteger.valueOf(p), BigInteger.valueOf(k));

    }

    public DHHelper(BigInteger g, BigInteger p, int k) {
        init(g, p, BigInteger.valueOf(k));
    }

    public DHHelper(BigInteger g, BigInteger p, BigInteger k) {
        init(g, p, k);
    }

    private void init(BigInteger g, BigInteger p, BigInteger k) {
        this.g = g;
        this.p = p;
        this.k = k;
    }

    /**
     * This prime is:
     * <p/>
     * 2^2048 - 2^1984 + { 2^64 * { [2^1918 pi] + 124476 } }
     * <p/>
     * Its hexadecimal value is:
     * <p/>
     * FFFFFFFF FFFFFFFF C90FDAA2 2168C234 C4C6628B 80DC1CD1 29024E08 8A67CC74 020BBEA6 3B139B22
     * 514A0879 8E3404DD EF9519B3 CD3A431B 302B0A6D F25F1437 4FE1356D 6D51C245 E485B576 625E7EC6
     * F44C42E9 A637ED6B 0BFF5CB6 F406B7ED EE386BFB 5A899FA5 AE9F2411 7C4B1FE6 49286651 ECE45B3D
     * C2007CB8 A163BF05 98DA4836 1C55D39A 69163FA8 FD24CF5F 83655D23 DCA3AD96 1C62F356 208552BB
     * 9ED52907 7096966D 670C354E 4ABC9804 F1746C08 CA18217C 32905E46 2E36CE3B E39E772C 180E8603
     * 9B2783A2 EC07A28F B5C55DF0 6F4C52C9 DE2BCBF6 95581718 3995497C EA956AE5 15D22618 98FA0510
     * 15728E5A 8AACAA68 FFFFFFFF FFFFFFFF
     * <p/>
     * The generator is: 2.
     *
     * @return 2048-bit Diffie-Hellman Group Prime
     */
    public static BigInteger get2048MODPGroupPrime() {
        // The string carries no spaces; the javadoc's grouped form must be joined before parsing.
        return hexToDec(
                "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AACAA68FFFFFFFFFFFFFFFF");
    }

    public long generateRandom() {
        // Signed 64-bit value, so it can be negative or zero.
        return new SecureRandom().nextLong();
    }

    private BigInteger modExp(BigInteger a, BigInteger x, BigInteger p) {
        return a.modPow(x, p);
    }

    public BigInteger getB() {
        return modExp(g, k, p);
    }

    /**
     * Must be called before getPrivateKey, which otherwise passes a null base to modPow.
     */
    public void setA(BigInteger a) {
        this.mA = a;
    }

    public BigInteger getPrivateKey() {
        return modExp(mA, k, p);
    }

    /**
     * Runs both sides of a 2048-bit exchange locally with generator 2. Both sides reach g^(k1*k2)
     * mod p, and dh1's result is returned.
     */
    public BigInteger generatePrivateKey() {
        BigInteger p = get2048MODPGroupPrime();
        BigInteger g = BigInteger.valueOf(2);
        // Private exponents as wide as the group, not a 64-bit value.
        BigInteger k1 = new BigInteger(p.bitLength() - 1, new SecureRandom());
        DHHelper dh1 = new DHHelper(g, p, k1);

        // k2 is a BigInteger
        BigInteger k2 = new BigInteger(p.bitLength() - 1, new SecureRandom());
        DHHelper dh2 = new DHHelper(g, p, k2);

        // Each side takes the other's public value as its A.
        dh2.setA(dh1.getB());

        dh1.setA(dh2.getB());

        return dh1.getPrivateKey();
    }

    /**
     * Two hex characters make one byte, e.g. "1F" gives 0x1F. An odd length throws on the last
     * charAt(i + 1), and a non-hex digit yields -1, which corrupts the byte.
     */
    public static byte[] hexToByte(String hexString) {
        int len = hexString.length();
        byte[] ba = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            ba[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i + 1), 16));
        }
        return ba;
    }

    public static BigInteger hexToDec(String hexString) {
        return new BigInteger(hexString, 16);
    }
}
