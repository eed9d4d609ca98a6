/*
 * Stores a text payload on NFC tags and reads it back, along with a card identity and a raw dump
 * of the sectors. On MIFARE Classic, sector 1 holds identity text, which this code only reads.
 * Sectors 2 and up hold the payload behind an 8-byte header: a four-byte ASCII marker, then a
 * big-endian length. The payload is laid across each sector's data blocks, skipping the last block
 * of each sector. Each public function picks the MIFARE path when `MifareClassic.get` returns
 * non-null and otherwise uses one NDEF text record. Each MIFARE helper connects, authenticates a
 * sector before touching its blocks, and closes in `finally`.
 */
package com.smart.harvestingapp.ui.panen

import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.Tag
import android.nfc.tech.MifareClassic
import android.nfc.tech.Ndef
import android.nfc.tech.NdefFormatable
import java.io.ByteArrayOutputStream

/**
 * Sector read by the identity parser; no write or clear path touches it, so the identity survives
 * payload rewrites.
 */
private const val PANEN_NFC_IDENTITY_SECTOR = 1
/**
 * First payload sector; write, clear, read and capacity all loop from here to `sectorCount`.
 */
private const val PANEN_NFC_START_SECTOR = 2
/**
 * Magic (4 bytes) plus the big-endian payload length (4 bytes).
 */
private const val PANEN_NFC_HEADER_SIZE = 8

private val PANEN_NFC_MAGIC = "PNEN".toByteArray(Charsets.US_ASCII)

/**
 * Tried in this order, each first as key A and then as key B, until one authenticates.
 */
private val PANEN_NFC_AUTH_KEYS = listOf(
    MifareClassic.KEY_DEFAULT,
    MifareClassic.KEY_NFC_FORUM,
    MifareClassic.KEY_MIFARE_APPLICATION_DIRECTORY,
)

/**
 * Each UID byte becomes two uppercase hex digits with no separator, so bytes 0x04, 0xA1 give
 * "04A1"; a null id yields an empty string.
 */
fun extractPanenNfcUid(tag: Tag): String {
    return tag.id?.joinToString(separator = "") { byte -> "%02X".format(byte.toInt() and 0xFF) } ?: ""
}

/**
 * Errors from connecting or authenticating sector 1 propagate to the caller. A result with null
 * fcba and cardId comes back only for non-MIFARE tags or when sector 1 holds no usable bytes.
 */
fun readPanenNfcIdentity(tag: Tag): PanenNfcIdentity {
    val uidHex = extractPanenNfcUid(tag)

    val mifareClassic = MifareClassic.get(tag)
    if (mifareClassic != null) {
        val identity = readIdentityFromMifareClassic(mifareClassic, uidHex)
        if (identity != null) return identity
    }

    return PanenNfcIdentity(
        fcba = null,
        cardId = null,
        uidHex = uidHex,
    )
}

/**
 * The identity is read in its own connection before the write. Because writes start at sector 2,
 * the returned identity still matches the card afterwards.
 */
fun writePanenPayloadToTag(tag: Tag, payload: String): PanenNfcIdentity {
    val identity = readPanenNfcIdentity(tag)

    val mifareClassic = MifareClassic.get(tag)
    if (mifareClassic != null) {
        writePanenPayloadToMifareClassic(mifareClassic, payload)
        return identity
    }

    writePanenPayloadToNdef(tag, payload)
    return identity
}

/**
 * Writing stops at the block that ends the payload, so bytes from a longer earlier payload would
 * stay in later blocks. Zeroing every payload data block first leaves only the new frame.
 */
fun rewritePanenPayloadToTagCleanly(tag: Tag, payload: String): PanenNfcIdentity {
    clearPanenPayloadOnTag(tag)
    return writePanenPayloadToTag(tag, payload)
}

fun readPanenPayloadFromTag(tag: Tag): String? {
    val mifareClassic = MifareClassic.get(tag)
    if (mifareClassic != null) {
        return readPanenPayloadFromMifareClassic(mifareClassic)
    }
    return readPanenPayloadFromNdef(tag)
}

/**
 * Unlike `readPanenPayloadFromTag`, this has no NDEF fallback and returns null for any tag that is
 * not MIFARE Classic.
 */
fun readPanenPayloadFromCardSector2(tag: Tag): String? {
    val mifareClassic = MifareClassic.get(tag) ?: return null
    return readPanenPayloadFromMifareClassic(mifareClassic)
}

fun readPanenSectorSnapshots(tag: Tag): List<NfcSectorSnapshot> {
    val mifareClassic = MifareClassic.get(tag) ?: return emptyList()
    return readSectorSnapshotsFromMifareClassic(mifareClassic)
}

fun clearPanenPayloadOnTag(tag: Tag) {
    val mifareClassic = MifareClassic.get(tag)
    if (mifareClassic != null) {
        clearPanenPayloadOnMifareClassic(mifareClassic)
        return
    }
    // NDEF tags are cleared by writing a text record with empty content.
    writePanenPayloadToNdef(tag, "")
}

private fun writePanenPayloadToMifareClassic(mifareClassic: MifareClassic, payload: String) {
    val payloadBytes = payload.toByteArray(Charsets.UTF_8)
    // Frame layout: bytes 0..3 magic, 4..7 length, then the UTF-8 payload.
    val buffer = ByteArray(PANEN_NFC_HEADER_SIZE + payloadBytes.size)

    // writing to buffer
    PANEN_NFC_MAGIC.copyInto(buffer, 0)
    intToBytes(payloadBytes.size).copyInto(buffer, PANEN_NFC_MAGIC.size)
    payloadBytes.copyInto(buffer, PANEN_NFC_HEADER_SIZE)

    mifareClassic.connect()
    try {
        // On a 1K card, sectors 2..15 give 14 × 3 data blocks of 16 bytes, which is 672 bytes,
        // minus the 8-byte header, leaving 664 payload bytes.
        val capacity = mifarePayloadCapacity(mifareClassic)
        if (payloadBytes.size > capacity) {
            error("Data panen terlalu besar untuk kartu NFC")
        }

        var written = 0
        for (sector in PANEN_NFC_START_SECTOR until mifareClassic.sectorCount) {
            ensureSectorAuthenticated(mifareClassic, sector)
            val firstBlock = mifareClassic.sectorToBlock(sector)
            val blockCount = mifareClassic.getBlockCountInSector(sector)

            // `blockCount - 1` skips the sector trailer, the block that holds the sector's keys
            // and access bits.
            for (blockOffsetInSector in 0 until blockCount - 1) {
                val blockData = ByteArray(MifareClassic.BLOCK_SIZE)
                // The final slice may be shorter than a block; the rest of that block stays zero
                // from the fresh array.
                val slice = minOf(MifareClassic.BLOCK_SIZE, buffer.size - written)
                if (slice > 0) {
                    System.arraycopy(buffer, written, blockData, 0, slice)
                    written += slice
                }
                mifareClassic.writeBlock(firstBlock + blockOffsetInSector, blockData)
                // Returns as soon as the whole frame is on the card, leaving later blocks
                // untouched.
                if (written >= buffer.size) return
            }
        }

        // Reached only if the blocks run out before the frame is fully written.
        error("Kapasitas sektor NFC tidak mencukupi")
    } finally {
        kotlin.runCatching { mifareClassic.close() }
    }
}

private fun clearPanenPayloadOnMifareClassic(mifareClassic: MifareClassic) {
    mifareClassic.connect()
    try {
        for (sector in PANEN_NFC_START_SECTOR until mifareClassic.sectorCount) {
            ensureSectorAuthenticated(mifareClassic, sector)
            val firstBlock = mifareClassic.sectorToBlock(sector)
            val blockCount = mifareClassic.getBlockCountInSector(sector)

            // Zeroes data blocks only; trailers are skipped so keys and access bits are kept.
            for (blockOffsetInSector in 0 until blockCount - 1) {
                mifareClassic.writeBlock(firstBlock + blockOffsetInSector, ByteArray(MifareClassic.BLOCK_SIZE))
            }
        }
    } finally {
        kotlin.runCatching { mifareClassic.close() }
    }
}

private fun readIdentityFromMifareClassic(
    mifareClassic: MifareClassic,
    uidHex: String,
): PanenNfcIdentity? {
    mifareClassic.connect()
    try {
        ensureSectorAuthenticated(mifareClassic, PANEN_NFC_IDENTITY_SECTOR)
        val firstBlock = mifareClassic.sectorToBlock(PANEN_NFC_IDENTITY_SECTOR)
        val blockCount = mifareClassic.getBlockCountInSector(PANEN_NFC_IDENTITY_SECTOR)
        val output = ByteArrayOutputStream()

        // All data blocks of sector 1 are concatenated (48 bytes on a 4-block sector) and parsed
        // together.
        for (blockOffsetInSector in 0 until blockCount - 1) {
            val block = mifareClassic.readBlock(firstBlock + blockOffsetInSector)
            output.write(block)
        }

        return parseIdentityBytes(output.toByteArray(), uidHex)
    } finally {
        kotlin.runCatching { mifareClassic.close() }
    }
}

private fun readPanenPayloadFromMifareClassic(mifareClassic: MifareClassic): String? {
    mifareClassic.connect()
    try {
        val output = ByteArrayOutputStream()
        var expectedLength: Int? = null

        for (sector in PANEN_NFC_START_SECTOR until mifareClassic.sectorCount) {
            ensureSectorAuthenticated(mifareClassic, sector)
            val firstBlock = mifareClassic.sectorToBlock(sector)
            val blockCount = mifareClassic.getBlockCountInSector(sector)

            for (blockOffsetInSector in 0 until blockCount - 1) {
                output.write(mifareClassic.readBlock(firstBlock + blockOffsetInSector))
                // The header is checked once 8 bytes are buffered, which happens after the first
                // 16-byte block. With a length of 20, the loop stops once 28 bytes are merged, at
                // the second block.
                val merged = output.toByteArray()

                if (expectedLength == null && merged.size >= PANEN_NFC_HEADER_SIZE) {
                    // A missing magic means the card holds no payload frame, so reading stops with
                    // null instead of scanning further sectors.
                    if (!merged.copyOfRange(0, PANEN_NFC_MAGIC.size).contentEquals(PANEN_NFC_MAGIC)) return null
                    expectedLength = bytesToInt(merged, PANEN_NFC_MAGIC.size)
                    if (expectedLength < 0) return null
                }

                if (expectedLength != null && merged.size >= PANEN_NFC_HEADER_SIZE + expectedLength) {
                    return String(merged, PANEN_NFC_HEADER_SIZE, expectedLength, Charsets.UTF_8)
                }
            }
        }

        return null
    } finally {
        kotlin.runCatching { mifareClassic.close() }
    }
}

/**
 * A diagnostic dump that, unlike the payload paths, covers sector 0 and includes trailer blocks.
 */
private fun readSectorSnapshotsFromMifareClassic(mifareClassic: MifareClassic): List<NfcSectorSnapshot> {
    mifareClassic.connect()
    val snapshots = mutableListOf<NfcSectorSnapshot>()
    try {
        for (sector in 0 until mifareClassic.sectorCount) {
            val firstBlock = mifareClassic.sectorToBlock(sector)
            val blockCount = mifareClassic.getBlockCountInSector(sector)
            // An authentication failure is caught per sector, so the dump continues. A `readBlock`
            // failure is not caught and ends the whole dump.
            val authenticated = runCatching {
                ensureSectorAuthenticated(mifareClassic, sector)
                true
            }.getOrDefault(false)

            val blocks = mutableListOf<NfcBlockSnapshot>()
            if (!authenticated) {
                // A sector that cannot be authenticated is shown as a single placeholder entry at
                // its first block.
                blocks += NfcBlockSnapshot(
                    blockIndex = firstBlock,
                    hex = "AUTH FAILED",
                    ascii = "Tidak dapat membaca sektor ini",
                )
            } else {
                for (blockOffsetInSector in 0 until blockCount) {
                    val absoluteBlockIndex = firstBlock + blockOffsetInSector
                    val data = mifareClassic.readBlock(absoluteBlockIndex)
                    blocks += NfcBlockSnapshot(
                        blockIndex = absoluteBlockIndex,
                        hex = data.joinToString(" ") { byte -> "%02X".format(byte.toInt() and 0xFF) },
                        ascii = bytesToPrintableAscii(data),
                    )
                }
            }

            snapshots += NfcSectorSnapshot(
                sectorIndex = sector,
                blocks = blocks,
            )
        }
    } finally {
        kotlin.runCatching { mifareClassic.close() }
    }
    return snapshots
}

private fun decodeSectorIdentityText(bytes: ByteArray): String? {
    if (bytes.isEmpty()) return null

    // Data ends at the first zero byte, and 0xFF bytes are dropped. The decoded text then keeps
    // only printable ASCII plus newline, carriage return and tab, and null is returned when it is
    // blank.
    val trimmed = bytes
        .takeWhile { it != 0.toByte() }
        .filterNot { byte -> byte.toInt() and 0xFF == 0xFF }
        .toByteArray()

    if (trimmed.isEmpty()) return null

    return trimmed
        .toString(Charsets.UTF_8)
        .filter { character ->
            character == '\n' || character == '\r' || character == '\t' || character.code in 0x20..0x7E
        }
        .trim()
        .takeIf(String::isNotBlank)
}

private fun parseIdentityBytes(bytes: ByteArray, uidHex: String): PanenNfcIdentity? {
    if (bytes.isEmpty()) return null

    val cleaned = bytes
        .takeWhile { it != 0.toByte() }
        .filterNot { byte -> byte.toInt() and 0xFF == 0xFF }
        .toByteArray()
    if (cleaned.isEmpty()) return null

    // Bytes before the first printable one form a binary prefix, and the rest is text. For 0x05
    // 'K' 'E' 'B', the prefix is [0x05] and the text is "KEB".
    val firstPrintableIndex = cleaned.indexOfFirst { byte ->
        val unsigned = byte.toInt() and 0xFF
        unsigned in 0x20..0x7E
    }
    val binaryPrefix = if (firstPrintableIndex > 0) cleaned.copyOfRange(0, firstPrintableIndex) else byteArrayOf()
    val textSlice = if (firstPrintableIndex >= 0) cleaned.copyOfRange(firstPrintableIndex, cleaned.size) else byteArrayOf()
    val text = decodeSectorIdentityText(textSlice)

    val parsedTextIdentity = when {
        !text.isNullOrBlank() -> parseIdentityText(text).copy(uidHex = uidHex)
        else -> PanenNfcIdentity(fcba = null, cardId = null, uidHex = uidHex)
    }

    val binaryCardId = decodeBinaryCardId(binaryPrefix)

    // A card id parsed from the text takes precedence over one decoded from the binary prefix.
    return PanenNfcIdentity(
        fcba = parsedTextIdentity.fcba,
        cardId = parsedTextIdentity.cardId ?: binaryCardId,
        uidHex = uidHex,
    )
}

private fun parseIdentityText(text: String): PanenNfcIdentity {
    val normalized = text
        .replace('\u0000', ' ')
        .trim()
    // Splitting also on '|', ',' and ';' means "07|KEB" yields the tokens "07" and "KEB".
    val tokens = normalized.split(*charArrayOf(' ', '\n', '\r', '\t', '|', ',', ';')).map(String::trim).filter(String::isNotBlank)
    val fcbaPattern = Regex("(?i)\\b(?:fcba|estate|kebun)\\b\\s*[:=|-]\\s*([A-Z0-9]+)")
    val secondaryFcbaPattern = Regex("(?i)\"(?:fcba|estate|kebun)\"\\s*:\\s*\"([^\"]+)\"")
    val cardIdPattern = Regex("(?i)\\b(?:card_id|id_card|cardid)\\b\\s*[:=|-]\\s*([A-Z0-9]+)")
    val jsonCardIdPattern = Regex("(?i)\"(?:card_id|id_card|cardid)\"\\s*:\\s*\"([^\"]+)\"")
    val genericFcbaTokenPattern = Regex("(?i)[A-Z]{2,}[0-9]*")
    val numericCardIdPattern = Regex("[0-9]{1,4}")

    // The labelled form comes first (e.g. "fcba: ABC1"), then the JSON-like form, then token
    // positions. The labelled patterns are case-insensitive, so lowercase values match and are
    // uppercased afterwards.
    val fcba = fcbaPattern.find(normalized)?.groupValues?.getOrNull(1)?.trim()
        ?.takeIf(String::isNotBlank)
        ?: secondaryFcbaPattern.find(normalized)?.groupValues?.getOrNull(1)?.trim()
        ?.takeIf(String::isNotBlank)
        ?: run {
            when {
                // For "7 KEB", the first token is 1–4 digits and the second is two or more
                // letters, so fcba is "KEB". For "KEB 12", the second branch takes "KEB".
                tokens.size >= 2 && numericCardIdPattern.matches(tokens[0]) && genericFcbaTokenPattern.matches(tokens[1]) ->
                    tokens[1]
                tokens.firstOrNull()?.matches(genericFcbaTokenPattern) == true -> tokens.first()
                else -> null
            }
        }
        ?.uppercase()

    val cardId = cardIdPattern.find(normalized)?.groupValues?.getOrNull(1)?.trim()
        ?.takeIf(String::isNotBlank)
        ?: jsonCardIdPattern.find(normalized)?.groupValues?.getOrNull(1)?.trim()
        ?.takeIf(String::isNotBlank)
        ?: run {
            when {
                // For "7 KEB", the card id becomes "07". For "KEB 12", the third branch takes
                // "12", whatever that second token contains.
                tokens.size >= 2 && numericCardIdPattern.matches(tokens[0]) && genericFcbaTokenPattern.matches(tokens[1]) ->
                    tokens[0].padStart(2, '0')
                tokens.size >= 2 && genericFcbaTokenPattern.matches(tokens[0]) ->
                    tokens[1]
                else -> null
            }
        }

    return PanenNfcIdentity(
        fcba = fcba?.uppercase(),
        cardId = cardId,
        uidHex = "",
    )
}

private fun decodeBinaryCardId(bytes: ByteArray): String? {
    if (bytes.isEmpty()) return null

    // Called with the cleaned prefix, which contains no 0 or 0xFF bytes, so in practice this picks
    // its first byte.
    val candidate = bytes.firstOrNull { byte ->
        val value = byte.toInt() and 0xFF
        value != 0 && value != 0xFF
    } ?: return null

    val unsigned = candidate.toInt() and 0xFF
    if (unsigned == 0) return null
    // Rendered as unsigned decimal padded to two digits: 0x0C gives "12" and 0xC8 gives "200".
    return unsigned.toString().padStart(2, '0')
}

private fun writePanenPayloadToNdef(tag: Tag, payload: String) {
    val ndef = Ndef.get(tag)
    val formatable = NdefFormatable.get(tag)
    val message = NdefMessage(
        arrayOf(
            NdefRecord.createTextRecord("en", payload)
        )
    )

    // An already-formatted tag must report writable. An unformatted but formattable tag is
    // formatted with the message in one step. Any other tag fails.
    when {
        ndef != null -> {
            ndef.connect()
            try {
                if (!ndef.isWritable) error("Tag tidak bisa ditulis")
                ndef.writeNdefMessage(message)
            } finally {
                kotlin.runCatching { ndef.close() }
            }
        }

        formatable != null -> {
            formatable.connect()
            try {
                formatable.format(message)
            } finally {
                kotlin.runCatching { formatable.close() }
            }
        }

        else -> error("NDEF tidak didukung")
    }
}

private fun readPanenPayloadFromNdef(tag: Tag): String? {
    val ndef = Ndef.get(tag) ?: return null
    // Any failure while reading becomes null, and `also` closes the connection whether or not the
    // read succeeded.
    return runCatching {
        ndef.connect()
        val message = ndef.ndefMessage
        val record = message?.records?.firstOrNull()
        val text = if (record != null) {
            val payload = record.payload
            if (payload.isEmpty()) {
                null
            } else {
                // Status byte: bit 7 selects UTF-16, the low bits hold the language code length
                val textEncoding = if ((payload[0].toInt() and 0x80) == 0) Charsets.UTF_8 else Charsets.UTF_16
                val languageCodeLength = payload[0].toInt() and 0x1F
                // For a payload of 0x02 'e' 'n' 'h' 'i', the language length is 2, so decoding
                // starts at offset 3 with length 2 and gives "hi".
                String(payload, languageCodeLength + 1, payload.size - languageCodeLength - 1, textEncoding)
            }
        } else {
            null
        }
        text
    }.also { kotlin.runCatching { ndef.close() } }.getOrNull()
}

/**
 * Counts data blocks from the start sector on, excluding trailers, and subtracts the header, so
 * the result is the maximum payload length in bytes.
 */
private fun mifarePayloadCapacity(mifareClassic: MifareClassic): Int {
    var total = 0
    for (sector in PANEN_NFC_START_SECTOR until mifareClassic.sectorCount) {
        total += mifareClassic.getBlockCountInSector(sector) - 1
    }
    return total * MifareClassic.BLOCK_SIZE - PANEN_NFC_HEADER_SIZE
}

/**
 * Callers must already be connected. Blocks in a sector can be read or written only after that
 * sector is authenticated.
 */
private fun ensureSectorAuthenticated(mifareClassic: MifareClassic, sector: Int) {
    var authenticated = false
    for (key in PANEN_NFC_AUTH_KEYS) {
        if (mifareClassic.authenticateSectorWithKeyA(sector, key) ||
            mifareClassic.authenticateSectorWithKeyB(sector, key)
        ) {
            authenticated = true
            break
        }
    }

    if (!authenticated) {
        error("Gagal autentikasi sektor $sector")
    }
}

private fun intToBytes(value: Int): ByteArray {
    // Big-endian: 300 becomes 00 00 01 2C, and `bytesToInt` turns those four bytes back into 300.
    return byteArrayOf((value shr 24).toByte(), (value shr 16).toByte(), (value shr 8).toByte(), value.toByte())
}

private fun bytesToInt(bytes: ByteArray, offset: Int): Int {
    return ((bytes[offset].toInt() and 0xFF) shl 24) or
        ((bytes[offset + 1].toInt() and 0xFF) shl 16) or
        ((bytes[offset + 2].toInt() and 0xFF) shl 8) or
        (bytes[offset + 3].toInt() and 0xFF)
}

private fun bytesToPrintableAscii(bytes: ByteArray): String {
    return bytes
        .map { byte ->
            val unsigned = byte.toInt() and 0xFF
            // Non-printable bytes show as '.', and trailing dots are trimmed. A block of 'A' 'B'
            // followed by zero bytes shows as "AB", and one with no printable bytes shows as "-".
            if (unsigned == 0 || unsigned !in 0x20..0x7E) '.' else unsigned.toChar()
        }
        .joinToString("")
        .trimEnd(*charArrayOf('.'))
        .ifBlank { "-" }
}
