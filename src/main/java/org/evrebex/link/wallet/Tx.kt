/*
 * Builds, signs and serializes P2PKH transactions and estimates their miner fees. Size estimates
 * count 148 bytes per input plus 10 bytes of overhead, and the fee is rounded up to whole satoshis
 * at a per-kilobyte rate. signAndSerialize copies the inputs and passes each copy to signInput.
 * signInput hashes a BIP143-style preimage over all inputs and outputs and stores a scriptSig on
 * that copy. serialize then writes a version 1 transaction with 0xffffffff sequences and zero
 * locktime. opreturn and ordEnvelope build output scripts with the shared pushData helper.
 */
package org.evrebex.link.wallet

/** Constructeur + signeur de transactions P2PKH (sighash 0x41). */
object Tx {
    private const val FEE_SAT_PER_KB = 100L

    fun feeFor(nIn: Int, nOut: Int): Long {
        val sz = estimateSize(nIn, nOut).toLong()
        if (sz < 1) return 1
        // This is an integer ceiling of size times rate over 1000. For example, 1 input and 2
        // outputs give 226 bytes, and (22600+999)/1000 = 23 sats.
        return (sz * FEE_SAT_PER_KB + 999) / 1000
    }

    /** Miner fee at the default rate (100 sats/kb). */
    fun minerFee(nIn: Int, outScripts: List<ByteArray>, bsvChange: Boolean): Long =
        minerFeeAt(FEE_SAT_PER_KB.toInt(), nIn, outScripts, bsvChange)

    /** Miner fee at the given rate (sat/kb), from the actual output scripts. */
    fun minerFeeAt(ratePerKb: Int, nIn: Int, outScripts: List<ByteArray>, bsvChange: Boolean): Long {
        var sz = nIn * 148L + 10L
        // Each output costs its 8-byte value, the varint length of its script and the script
        // bytes.
        outScripts.forEach { sz += 8 + varIntLen(it.size) + it.size }
        if (bsvChange) sz += 34
        if (sz < 1) return 1
        // A rate below 1 is raised to 1, so a positive size never yields a zero fee.
        return ((sz * ratePerKb.coerceAtLeast(1)) + 999) / 1000
    }

    private fun varIntLen(n: Int): Long = when {
        n < 0xfd -> 1
        n <= 0xffff -> 3
        else -> 5
    }

    fun estimateSize(nIn: Int, nOut: Int): Int = 10 + nIn * 148 + nOut * 34

    /** OP_FALSE OP_RETURN script, followed by a UTF-8 push when the text is not empty. */
    fun opreturn(utf8: String): ByteArray {
        val script = mutableListOf<Byte>()
        script.add(0x00); script.add(0x6a)
        if (utf8.isNotEmpty()) pushData(script, utf8.toByteArray(Charsets.UTF_8))
        return script.toByteArray()
    }

    /** BSV-20 ordinals script: P2PKH dest + OP_FALSE OP_IF push"ord" OP_1 push("application/bsv-20") OP_0 push(json) OP_ENDIF. */
    fun ordEnvelope(addr: String, json: ByteArray): ByteArray {
        // error() throws IllegalStateException when the address does not decode.
        val script = Address.p2pkhScript(Address.decodeP2pkh(addr) ?: error("bad dest")).toMutableList()
        script.add(0); script.add(0x63)
        pushData(script, "ord".toByteArray(Charsets.US_ASCII))
        script.add(0x51)
        pushData(script, "application/bsv-20".toByteArray(Charsets.US_ASCII))
        script.add(0)
        pushData(script, json)
        script.add(0x68)
        return script.toByteArray()
    }

    fun p2pkhOut(addr: String, sats: Long): TxOut =
        TxOut(sats, Address.p2pkhScript(Address.decodeP2pkh(addr) ?: error("bad dest")))

    /** Builds and signs a P2PKH tx (BIP143-style preimage). Returns the signed tx's bytes. */
    fun signAndSerialize(ins: List<TxIn>, outs: List<TxOut>): ByteArray {
        // Signing assigns scriptSig only on these copies, so the caller's TxIn objects stay
        // unchanged.
        val signed = ins.map { it.copy() }
        signed.forEach { inn -> signInput(inn, signed, outs) }
        return serialize(signed, outs)
    }

    /**
     * This is a double SHA-256 of the raw bytes, reversed into the displayed txid byte order.
     */
    fun txidHex(raw: ByteArray): String = toHex(sha256d(raw).reversedArray())

    private fun signInput(inn: TxIn, ins: List<TxIn>, outs: List<TxOut>) {
        // Each outpoint is the hex txid reversed into bytes followed by a 4-byte vout, which is
        // the same layout serialize writes.
        val prevOuts = buildList { ins.forEach { i -> addAll(hexToBytes(i.u.txid).reversedArray().toList()); pushU32(this, i.u.vout.toLong()) } }
        // Every sequence is 0xffffffff, the value serialize also writes, so the signed hash
        // matches the transaction.
        val seqAll = buildList { ins.forEach { pushU32(this, 0xffffffffL) } }
        val outsAll = buildList { outs.forEach { pushU64(this, it.value); pushSlice(this, it.script) } }
        val hashPrev = sha256d(prevOuts.toByteArray())
        val hashSeq = sha256d(seqAll.toByteArray())
        val hashOuts = sha256d(outsAll.toByteArray())
        // The scriptCode is the P2PKH script of the key that owns the spent output.
        val scriptCode = Address.p2pkhScript(inn.u.key.h160)

        val pre = buildList {
            pushU32(this, 1L)
            addAll(hashPrev.toList()); addAll(hashSeq.toList())
            addAll(hexToBytes(inn.u.txid).reversedArray().toList()); pushU32(this, inn.u.vout.toLong())
            pushSlice(this, scriptCode)
            pushU64(this, inn.u.value)
            pushU32(this, 0xffffffffL)
            addAll(hashOuts.toList())
            pushU32(this, 0L)
            pushU32(this, 0x41L)             // SIGHASH_ALL | FORKID
        }
        val sighash = sha256d(pre.toByteArray())
        // The sighash type byte follows the DER signature, and the scriptSig pushes the signature
        // and then the public key.
        val sig = Secp.signDerLowS(inn.u.key.priv, sighash) + 0x41
        val script = buildList { pushData(this, sig); pushData(this, inn.u.key.pub) }
        inn.scriptSig = script.toByteArray()
    }

    private fun serialize(ins: List<TxIn>, outs: List<TxOut>): ByteArray = buildList {
        pushU32(this, 1L)
        pushVarint(this, ins.size)
        ins.forEach {
            addAll(hexToBytes(it.u.txid).reversedArray().toList())
            pushU32(this, it.u.vout.toLong())
            pushSlice(this, it.scriptSig)
            pushU32(this, 0xffffffffL)
        }
        pushVarint(this, outs.size)
        outs.forEach { pushU64(this, it.value); pushSlice(this, it.script) }
        pushU32(this, 0L)
    }.toByteArray()

    /** Appends a Bitcoin Script data push (<76, PUSHDATA1, PUSHDATA2). */
    private fun pushData(script: MutableList<Byte>, data: ByteArray) {
        val len = data.size
        // Data of 76..255 bytes uses PUSHDATA1 with a one-byte length. Longer data uses PUSHDATA2
        // with a little-endian two-byte length.
        when {
            len < 76 -> script.add(len.toByte())
            len <= 255 -> { script.add(0x4c.toByte()); script.add(len.toByte()) }
            else -> { script.add(0x4d.toByte()); script.add((len and 0xff).toByte()); script.add(((len shr 8) and 0xff).toByte()) }
        }
        script.addAll(data.toList())
    }
}
