package app.cydatro

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** 8-char readable code shown on the TV (no 0 / O / 1 / I to avoid misreading). It is derived from
 * the TV's own pairing key — PBKDF2 over the public key. */
fun tvCodeFor(publicKey: ByteArray): String {
    // Changing the salt or the round count changes the code every TV shows.
    val digest = pbkdf2Sha256(publicKey, TV_CODE_SALT, TV_CODE_ROUNDS)
    var n = 0L
    // The first 5 digest bytes, big-endian, form a 40-bit number, which fits in a Long.
    for (i in 0 until 5) n = (n shl 8) or (digest[i].toLong() and 0xFF)
    val out = CharArray(8)
    for (i in 0 until 8) {
        // Takes 5 bits at a time from the top: i=0 reads bits 39..35 and i=7 reads bits 4..0.
        out[i] = TV_CODE_ALPHABET[((n ushr (35 - 5 * i)) and 0x1F).toInt()]
    }
    return String(out)
}

/** 32 symbols — 5 bits an index, so the 40-bit code splits evenly into 8 characters. */
const val TV_CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

private val TV_CODE_SALT = "playpal-tv-code-v1".toByteArray()
private const val TV_CODE_ROUNDS = 20_000

/** One PBKDF2-HMAC-SHA256 block. */
fun pbkdf2Sha256(password: ByteArray, salt: ByteArray, iterations: Int): ByteArray {
    val mac = Mac.getInstance("HmacSHA256")
    mac.init(SecretKeySpec(password, "HmacSHA256"))
    mac.update(salt)
    mac.update(byteArrayOf(0, 0, 0, 1)) // the only block a 32-byte key needs
    var u = mac.doFinal()
    val out = u.copyOf()
    // With iterations of 1 or less this does nothing and the first block is returned.
    repeat(iterations - 1) {
        // doFinal resets the Mac but keeps its key, so it can be reused in each round.
        u = mac.doFinal(u)
        for (i in out.indices) out[i] = (out[i].toInt() xor u[i].toInt()).toByte()
    }
    return out
}

/** IPv4 as 32 bits in an Int, or null for anything that is not one (IPv6, names). */
fun ipv4(address: String): Int? {
    val parts = address.split('.')
    if (parts.size != 4) return null
    var out = 0
    for (p in parts) {
        // Rejects empty parts, signs and anything longer than three characters, such as "1234".
        if (p.length !in 1..3 || !p.all { it.isDigit() }) return null
        val octet = p.toInt()
        if (octet > 255) return null
        out = (out shl 8) or octet
    }
    return out
}

/** Is [ip] a device on one of our own networks that is not us? [own] are the addresses we hold and
 * [networks] the (address, prefix length) pairs of our IPv4 interfaces. */
fun anotherDeviceOnMyNetworks(ip: Int, own: List<Int>, networks: List<Pair<Int, Int>>): Boolean {
    if (ip in own) return false
    return networks.any { (mine, prefix) -> onSameNetwork(ip, mine, prefix) }
}

/** [ip] and [mine] are on the same network of the given prefix length. Only prefixes /8 to /30 count,
 * and [ip] equal to [mine] is not another device. */
fun onSameNetwork(ip: Int, mine: Int, prefix: Int): Boolean {
    if (prefix !in 8..30) return false
    // For /24 the mask is 0xFFFFFF00. The range check keeps the shift between 2 and 24, never 32.
    val mask = -1 shl (32 - prefix)
    return ip != mine && (ip and mask) == (mine and mask)
}
