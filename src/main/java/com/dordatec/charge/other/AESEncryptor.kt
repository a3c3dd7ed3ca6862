/*
 * Encrypts and decrypts UTF-8 text with AES in CBC mode, using a key from the caller and the fixed
 * IV string, and carries the ciphertext as Base64. The two methods mirror each other, so output
 * from encrypt only turns back into the plain text through decrypt with the same key. Any failure
 * is printed to the log and gives null.
 */
package com.dordatec.charge.other

import android.util.Base64
import java.nio.charset.Charset
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object AESEncryptor {

    //"ibuzeCeMDbS0VYJU"为加密向量iv key
    private val CipherMode = "AES/CBC/PKCS7Padding"

    // 加密
    fun encrypt(key: String, data: String): String? {
        try {
            var cipher = Cipher.getInstance(CipherMode)
            // The key's bytes must come to 16, 24 or 32 for AES; any other length makes init
            // throw, so the method returns null.
            var keySpec = SecretKeySpec(key.toByteArray(), "AES")
            cipher.init(
                Cipher.ENCRYPT_MODE,
                keySpec,
                IvParameterSpec("ibuzeCeMDbS0VYJU".toByteArray(Charset.forName("UTF-8")))
            );
            val byte = cipher.doFinal(data.toByteArray(Charset.forName("UTF-8")));
            // Base64.DEFAULT breaks long output into lines, and the Base64.decode call in decrypt
            // accepts those line breaks.
            return Base64.encodeToString(byte, Base64.DEFAULT)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    // 解密
    fun decrypt(key: String, data: String): String? {
        try {
            var byte = Base64.decode(data.toByteArray(Charset.forName("UTF-8")), Base64.DEFAULT)
            var cipher = Cipher.getInstance(CipherMode)
            var keySpec = SecretKeySpec(key.toByteArray(), "AES")
            cipher.init(
                Cipher.DECRYPT_MODE,
                keySpec,
                IvParameterSpec("ibuzeCeMDbS0VYJU".toByteArray(Charset.forName("UTF-8")))
            );
            val original = cipher.doFinal(byte)
            return String(original, Charset.forName("UTF-8"));
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }
}
