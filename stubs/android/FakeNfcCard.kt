// Stand-in for NFC cards: a MIFARE Classic 1K card and an NDEF tag kept in memory, handed to the app
// through Robolectric's NfcAdapter reader mode (ShadowNfcAdapter). Test sources only (pom.xml
// test-compile); the shadows are registered for every test in src/test/resources/robolectric.properties.
//
//  FakeNfc.enable(context)              NFC present and switched on (adapter.isEnabled == true);
//                                       call it before the screen asks for NfcAdapter.getDefaultAdapter
//  val card = FakeMifareCard()          16 sectors x 4 blocks x 16 bytes; block 0 holds the UID; each
//                                       sector trailer: key A FFFFFFFFFFFF, access bits FF0780, key B
//                                       FFFFFFFFFFFF (change with setKeys to lock a sector)
//  card.present(activity)               the app's ReaderCallback (enableReaderMode) gets card.tag;
//                                       false when no reader mode is on
//  card.writeText(sector, "...")        test set-up: bytes into a sector's data blocks (no keys needed)
//  card.sectorData(sector) / card.block(i)   what the card holds now, for assertions
//  val tag = FakeNdefTag(message)       an NDEF tag (writable unless readOnly); tag.present(activity);
//                                       tag.message is what the card holds now
// The app then uses the real android.nfc.tech classes: MifareClassic.get(tag) / connect /
// authenticateSectorWithKeyA/B / readBlock / writeBlock (sectorToBlock, getSectorCount,
// getBlockCountInSector are the framework's own) and Ndef.get(tag) / connect / isWritable /
// getNdefMessage / writeNdefMessage. As on a real card, blocks are read and written only after the
// sector was authenticated with its key, block 0 cannot be written, key A reads back as zeros, and a
// written trailer changes the sector's keys.
package com.smart.harvestingapp.testing

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.nfc.NdefMessage
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.MifareClassic
import android.nfc.tech.Ndef
import android.os.Bundle
import java.io.IOException
import java.util.Collections
import java.util.WeakHashMap
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBasicTagTechnology
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

object FakeNfc {
    private const val NFC_A = 1 // TagTechnology ids (hidden in the SDK)
    private const val NDEF = 6
    private const val MIFARE_CLASSIC = 8

    internal val cards: MutableMap<Tag, Any> = Collections.synchronizedMap(WeakHashMap())

    fun enable(context: Context) {
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true)
    }

    /** Hands [tag] to the reader-mode callback of the activity's adapter; false when none listens. */
    fun present(activity: Activity, tag: Tag): Boolean {
        val adapter = shadowOf(NfcAdapter.getDefaultAdapter(activity))
        if (!adapter.isInReaderMode) return false
        adapter.dispatchTagDiscovered(tag)
        return true
    }

    internal fun mifareTag(uid: ByteArray): Tag = mockTag(
        uid,
        intArrayOf(NFC_A, MIFARE_CLASSIC),
        arrayOf(Bundle().apply { putShort("sak", 0x08); putByteArray("atqa", byteArrayOf(0x04, 0x00)) }, Bundle()),
    )

    internal fun ndefTag(uid: ByteArray, message: NdefMessage?, maxSize: Int, writable: Boolean): Tag = mockTag(
        uid,
        intArrayOf(NFC_A, NDEF),
        arrayOf(
            Bundle().apply { putShort("sak", 0x00); putByteArray("atqa", byteArrayOf(0x44, 0x00)) },
            Bundle().apply {
                putParcelable(Ndef.EXTRA_NDEF_MSG, message)
                putInt(Ndef.EXTRA_NDEF_MAXLENGTH, maxSize)
                putInt(Ndef.EXTRA_NDEF_CARDSTATE, if (writable) Ndef.NDEF_MODE_READ_WRITE else Ndef.NDEF_MODE_READ_ONLY)
                putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2)
            },
        ),
    )

    private fun mockTag(uid: ByteArray, techs: IntArray, extras: Array<Bundle>): Tag = ReflectionHelpers.callStaticMethod(
        Tag::class.java,
        "createMockTag",
        ClassParameter.from(ByteArray::class.java, uid),
        ClassParameter.from(IntArray::class.java, techs),
        ClassParameter.from(Array<Bundle>::class.java, extras),
        ClassParameter.from(Long::class.javaPrimitiveType, 0L),
    )
}

class FakeMifareCard(val uid: ByteArray = byteArrayOf(0x04, 0x5A, 0x31, 0x7C)) {
    val blocks = Array(64) { ByteArray(MifareClassic.BLOCK_SIZE) }
    val tag: Tag = FakeNfc.mifareTag(uid)

    init {
        uid.copyInto(blocks[0])
        blocks[0][uid.size] = uid.fold(0) { acc, b -> acc xor b.toInt() }.toByte() // BCC
        for (sector in 0 until 16) setKeys(sector, MifareClassic.KEY_DEFAULT, MifareClassic.KEY_DEFAULT)
        FakeNfc.cards[tag] = this
    }

    fun present(activity: Activity): Boolean = FakeNfc.present(activity, tag)

    fun setKeys(sector: Int, keyA: ByteArray, keyB: ByteArray) {
        val trailer = blocks[sector * 4 + 3]
        keyA.copyInto(trailer, 0)
        byteArrayOf(0xFF.toByte(), 0x07, 0x80.toByte(), 0x69).copyInto(trailer, 6)
        keyB.copyInto(trailer, 10)
    }

    fun writeText(sector: Int, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8).copyOf(48)
        for (i in 0 until 3) bytes.copyInto(blocks[sector * 4 + i], 0, i * 16, i * 16 + 16)
    }

    fun block(index: Int): ByteArray = blocks[index].copyOf()

    fun sectorData(sector: Int): ByteArray = (0 until 3).fold(ByteArray(0)) { acc, i -> acc + blocks[sector * 4 + i] }

    internal fun keyMatches(sector: Int, key: ByteArray, offset: Int) =
        blocks[sector * 4 + 3].copyOfRange(offset, offset + 6).contentEquals(key)
}

class FakeNdefTag(
    @Volatile var message: NdefMessage? = null,
    val readOnly: Boolean = false,
    val maxSize: Int = 716,
    val uid: ByteArray = byteArrayOf(0x04, 0x21, 0x43, 0x65, 0x07, 0x29, 0x80.toByte()),
) {
    val tag: Tag = FakeNfc.ndefTag(uid, message, maxSize, !readOnly)

    init {
        FakeNfc.cards[tag] = this
    }

    fun present(activity: Activity): Boolean = FakeNfc.present(activity, tag)
}

@Implements(value = MifareClassic::class)
class ShadowMifareClassic : ShadowBasicTagTechnology() {
    @RealObject lateinit var realCard: MifareClassic
    private var authenticatedSector = -1

    private val card: FakeMifareCard get() = FakeNfc.cards[realCard.tag] as FakeMifareCard

    private fun checkConnected() = check(realCard.isConnected) { "Call connect() first!" }

    private fun authenticate(sector: Int, key: ByteArray, offset: Int): Boolean {
        checkConnected()
        authenticatedSector = if (card.keyMatches(sector, key, offset)) sector else -1
        return authenticatedSector == sector
    }

    @Implementation
    fun authenticateSectorWithKeyA(sectorIndex: Int, key: ByteArray): Boolean = authenticate(sectorIndex, key, 0)

    @Implementation
    fun authenticateSectorWithKeyB(sectorIndex: Int, key: ByteArray): Boolean = authenticate(sectorIndex, key, 10)

    private fun checkAuthenticated(blockIndex: Int) {
        checkConnected()
        if (blockIndex / 4 != authenticatedSector) throw IOException("Transceive failed")
    }

    @Implementation
    fun readBlock(blockIndex: Int): ByteArray {
        checkAuthenticated(blockIndex)
        val data = card.block(blockIndex)
        if (blockIndex % 4 == 3) ByteArray(6).copyInto(data, 0)
        return data
    }

    @Implementation
    fun writeBlock(blockIndex: Int, data: ByteArray) {
        checkAuthenticated(blockIndex)
        require(data.size == MifareClassic.BLOCK_SIZE) { "must write 16-bytes" }
        if (blockIndex == 0) throw IOException("Transceive failed")
        data.copyInto(card.blocks[blockIndex])
    }

    @Implementation
    override fun close() {
        authenticatedSector = -1
        super.close()
    }
}

@Implements(value = Ndef::class)
class ShadowNdef : ShadowBasicTagTechnology() {
    @RealObject lateinit var realNdef: Ndef

    private val fake: FakeNdefTag get() = FakeNfc.cards[realNdef.tag] as FakeNdefTag

    @Implementation
    fun getNdefMessage(): NdefMessage? {
        check(realNdef.isConnected) { "Call connect() first!" }
        return fake.message
    }

    @Implementation
    fun writeNdefMessage(msg: NdefMessage) {
        check(realNdef.isConnected) { "Call connect() first!" }
        if (fake.readOnly) throw IOException("Tag is read-only")
        if (msg.byteArrayLength > fake.maxSize) throw IOException("Message too large")
        fake.message = msg
    }
}
