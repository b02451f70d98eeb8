package org.evrebex.link

import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.crypto.params.ECPublicKeyParameters
import org.bouncycastle.crypto.signers.ECDSASigner
import org.evrebex.link.wallet.Address
import org.evrebex.link.wallet.Bip39
import org.evrebex.link.wallet.Hd
import org.evrebex.link.wallet.Money
import org.evrebex.link.wallet.Secp
import org.evrebex.link.wallet.Tx
import org.evrebex.link.wallet.TxIn
import org.evrebex.link.wallet.Utxo
import org.evrebex.link.wallet.hexToBytes
import org.evrebex.link.wallet.sha256d
import org.evrebex.link.wallet.toHex
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules that need no server, through the first commit's code. */
@RunWith(RobolectricTestRunner::class)
class WalletRulesTest {
    private val zeroWords = (List(11) { "abandon" } + "about").joinToString(" ")

    @Test fun bip39ListLoadsThroughTheAppAndMakesChecksummedWords() {
        // LinkApp.onCreate loaded the asset; the words come from it.
        RuntimeEnvironment.getApplication()
        assertEquals(zeroWords, Bip39.fromEntropy(ByteArray(16)))
        assertTrue(Bip39.checksumOk("  ABANDON " + zeroWords.substringAfter(' ')))
        assertFalse(Bip39.checksumOk(zeroWords.replace("about", "abandon")))   // checksum off
        assertFalse(Bip39.checksumOk(zeroWords.replace("about", "abuot")))     // not a word
        assertFalse(Bip39.checksumOk(zeroWords.substringAfter(' ')))           // 11 words
        assertTrue(Bip39.checksumOk(Bip39.create12()))
        assertEquals("5eb00bbddcf069084889a8ab9155568165f5c453ccb85e70811aaed6f6da5fc1" +
            "9a5ac40b389cd370d086206dec8aa6c43daea6690f20ad3d8d48b2d2ce9e38e4", Bip39.toSeed(zeroWords).toHex())
    }

    @Test fun addressRoundTripAndRefusals() {
        val pub = "0250863ad64a87ae8a2fe83c1af1a8403cb53f53e486d8511dad8a04887e5b2352".hexToBytes()
        val addr = Address.p2pkhFromPub(pub)
        assertEquals("1PMycacnJaSqwwJqjawXBErnLsZ7RkXUAs", addr)
        val h160 = Address.decodeP2pkh(addr)!!
        assertEquals("f54a5851e9372b87810a8e60cdd2e7cfd80b6e31", h160.toHex())
        assertEquals(addr, Address.fromHash160(h160))
        assertTrue(Address.isLegacy1(" $addr "))
        assertNull(Address.decodeP2pkh("1PMycacnJaSqwwJqjawXBErnLsZ7RkXUAt"))   // bad checksum
        assertNull(Address.decodeP2pkh("n3svudhm7bt6j3nTT9uu1A57Cs9pKK3iXW"))   // testnet version
        assertNull(Address.decodeP2pkh("1PMycacnJaSqwwJqjawXBErnLsZ7RkXU0s"))   // not base58
    }

    @Test fun moneyParseAndFormat() {
        assertEquals("", Money.satsToBsv(0))
        assertEquals("0.00005", Money.satsToBsv(5_000))
        assertEquals("1", Money.satsToBsv(100_000_000))
        assertEquals("1.2345", Money.satsToBsv(123_450_000))
        assertEquals(50_000_000L, Money.bsvToSats(".5"))
        assertEquals(50_000L, Money.bsvToSats(" 0.00050000 "))
        assertEquals(300_000_000L, Money.bsvToSats("3"))
        for (bad in listOf("", ".", "0", "1.2.3", "0.123456789", "-1", "1e3", "92233720369"))
            assertNull(bad, Money.bsvToSats(bad))
    }

    @Test fun bip32VectorOne() {
        val m = Hd.master("000102030405060708090a0b0c0d0e0f".hexToBytes())
        assertEquals("e8f32e723decf4051aefac8e2c93c9c5b214313817cdb01a1494b917c8436b35", m.priv.toHex())
        assertEquals("873dff81c02f525623fd1fe5167eac3a55a049de3d314bb42ee227ffed37d508", m.chain.toHex())
        assertEquals("0339a36013301597daef41fbe593a02cc513d0b55527ec2df1050e2e8ff49c85c2", Secp.pubCompressed(m.priv).toHex())
        // m/0H/1: a hardened step, then a normal one.
        val k = Hd.path(m, intArrayOf(Hd.HARD, 1))
        assertEquals("3c6cb8d0f6a264c91ea8b5030fadaa8e538b020f0a387421a12de9319dc93368", k.priv.toHex())
        assertEquals("2a7857631386ba23dacac34180dd1983734e444fdbf774041578e9b6adb37c19", k.chain.toHex())
        assertEquals("03501e454bf00751f24b1b489aa925215d66af2234e3891c3b21a52bedb3cd711c", Secp.pubCompressed(k.priv).toHex())
    }

    @Test fun feesRoundUpToWholeSats() {
        assertEquals(23L, Tx.feeFor(1, 2))                                   // 226 bytes
        assertEquals(20L, Tx.feeFor(1, 1))                                   // 192 bytes
        val p2pkh = ByteArray(25)
        assertEquals(23L, Tx.minerFee(1, listOf(p2pkh), true))
        assertEquals(1L, Tx.minerFeeAt(0, 1, listOf(p2pkh), true))          // a rate below 1 counts as 1
    }

    @Test fun signedP2pkhVerifiesWithBouncyCastle() {
        val key = Hd.derive(Hd.master(ByteArray(64) { it.toByte() }), Hd.ACCT_MESSENGER, 0)
        val coin = Utxo("11".repeat(32), 1, 5_000, key)
        val outs = listOf(Tx.p2pkhOut(key.address, 4_000), Tx.p2pkhOut("1PMycacnJaSqwwJqjawXBErnLsZ7RkXUAs", 900))
        val raw = Tx.signAndSerialize(listOf(TxIn(coin)), outs)
        assertEquals(sha256d(raw).reversedArray().toHex(), Tx.txidHex(raw))
        // version, 1 input, outpoint, then the scriptSig: <DER sig + 0x41> <pubkey>
        val at = 4 + 1 + 36
        val sigScript = raw.copyOfRange(at + 1, at + 1 + raw[at])
        val sig = sigScript.copyOfRange(1, 1 + sigScript[0])
        assertEquals(0x41, sig.last().toInt())
        assertArrayEquals(key.pub, sigScript.copyOfRange(2 + sigScript[0], sigScript.size))
        // The BIP143 preimage with SIGHASH_ALL|FORKID, worked out here from the outputs.
        fun le(v: Long, n: Int) = ByteArray(n) { (v ushr (8 * it)).toByte() }
        val outBytes = outs.flatMap { le(it.value, 8).toList() + it.script.size.toByte() + it.script.toList() }.toByteArray()
        val outpoint = "11".repeat(32).hexToBytes() + le(1, 4)
        val pre = le(1, 4) + sha256d(outpoint) + sha256d(le(0xffffffffL, 4)) + outpoint +
            (byteArrayOf(25) + Tx.p2pkhOut(key.address, 0).script) + le(5_000, 8) + le(0xffffffffL, 4) +
            sha256d(outBytes) + le(0, 4) + le(0x41, 4)
        val rs = ASN1Sequence.getInstance(sig.copyOf(sig.size - 1))
        val r = (rs.getObjectAt(0) as ASN1Integer).value
        val s = (rs.getObjectAt(1) as ASN1Integer).value
        assertTrue(s <= Secp.n.shiftRight(1))                               // low-S
        val v = ECDSASigner().apply { init(false, ECPublicKeyParameters(Secp.domain.curve.decodePoint(key.pub), Secp.domain)) }
        assertTrue(v.verifySignature(sha256d(pre), r, s))
        assertFalse(v.verifySignature(sha256d(pre + 0), r, s))
    }
}
