/*
 * Wraps BouncyCastle's secp256k1 parameters for key and signature work. pubCompressed and
 * ecdhCompressed multiply a point by a private scalar and emit a 33-byte compressed point.
 * signDerLowS and signCompact64 run ECDSA on the given hash and move s into the lower half before
 * encoding it as DER or as fixed 64 bytes.
 */
package org.evrebex.link.wallet

import java.math.BigInteger

import org.bouncycastle.asn1.ASN1Encodable
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.crypto.params.ECDomainParameters
import org.bouncycastle.crypto.params.ECPrivateKeyParameters
import org.bouncycastle.crypto.signers.ECDSASigner
import org.bouncycastle.jce.ECNamedCurveTable

object Secp {
    private val spec = ECNamedCurveTable.getParameterSpec("secp256k1")
    val domain = ECDomainParameters(spec.curve, spec.g, spec.n, spec.h)
    val n: BigInteger = spec.n
    /**
     * halfN is n/2 rounded down. Both signers compare s against it to pick the low-S form.
     */
    private val halfN = n.shiftRight(1)

    /** Compressed public key (33 bytes) from the 32-byte private key. */
    fun pubCompressed(priv: ByteArray): ByteArray {
        val d = BigInteger(1, priv)
        val q = spec.g.multiply(d).normalize()
        val xb = q.affineXCoord.encoded            // 32 bytes
        // In compressed form the prefix is 0x02 for an even y and 0x03 for an odd y, followed by
        // the 32-byte x.
        val prefix = if (q.affineYCoord.toBigInteger().testBit(0)) 0x03.toByte()
        else 0x02.toByte()
        return ByteArray(33).also {
            it[0] = prefix
            xb.copyInto(it, 1, xb.size - 32)
        }
    }

    /** DER signature (ECDSA secp256k1, low-S s) of a 32-byte hash with the private key. */
    fun signDerLowS(priv: ByteArray, hash: ByteArray): ByteArray {
        val signer = ECDSASigner()
        signer.init(true, ECPrivateKeyParameters(BigInteger(1, priv), domain))
        val rs = signer.generateSignature(hash)
        val r = rs[0]
        var s = rs[1]
        // Both s and n - s verify, so taking the smaller one leaves a single form per signature.
        // For example, s = n - 1 becomes 1.
        if (s > halfN) s = n.subtract(s)       // canonical low-S
        val seq = DERSequence(arrayOf<ASN1Encodable>(ASN1Integer(r), ASN1Integer(s)))
        return seq.encoded
    }

    /** ECDH: point(sk × pubPoint)  →  compressed public key (33 bytes). */
    fun ecdhCompressed(priv: ByteArray, pub: ByteArray): ByteArray {
        // The shared point is encoded exactly like pubCompressed, so both parties derive the same
        // 33 bytes.
        val pt = spec.curve.decodePoint(pub)
        val q = pt.multiply(BigInteger(1, priv)).normalize()
        val xb = q.affineXCoord.encoded
        val prefix =
            if (q.affineYCoord.toBigInteger().testBit(0)) 0x03.toByte() else 0x02.toByte()
        return ByteArray(33).also {
            it[0] = prefix
            xb.copyInto(it, 1, xb.size - 32)
        }
    }

    /** Compact signature (64 bytes = r ∥ s), low-S. */
    fun signCompact64(priv: ByteArray, hash: ByteArray): ByteArray {
        val signer = ECDSASigner()
        signer.init(true, ECPrivateKeyParameters(BigInteger(1, priv), domain))
        val rs = signer.generateSignature(hash)
        val r = rs[0]
        val s = if (rs[1] > halfN) n.subtract(rs[1]) else rs[1]
        val out = ByteArray(64)
        // r and s are both below n, so they fit in 32 bytes. to32 left-pads shorter values so r
        // and s always sit at offsets 0 and 32.
        val rb = r.to32(); val sb = s.to32()
        rb.copyInto(out, 0); sb.copyInto(out, 32)
        return out
    }

    private fun BigInteger.to32(): ByteArray {
        var b = toByteArray()              // signed: may have a leading 0x00
        b = when {
            b.size == 32 -> b
            b.size == 33 && b[0].toInt() == 0 -> b.copyOfRange(1, 33)
            b.size < 32 -> ByteArray(32 - b.size) + b
            else -> b.copyOfRange(b.size - 32, b.size)
        }
        return b
    }
}
