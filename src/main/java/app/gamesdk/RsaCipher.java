/*
 * Encrypts and decrypts strings with RSA/ECB/PKCS1Padding, using a public key parsed from the
 * Base64 X.509 text in SdkConfig.appKey. Ciphertext travels as Base64 with no line breaks. Both
 * directions split the data into blocks, because one RSA call handles a limited size. Both catch
 * every exception silently and return null on failure.
 */
package app.gamesdk;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaCipher {

    // 对 <字符串> 进行加密
    public static String rsaEncrypt(String dataStr){
        String result = null;
        try {
            // 得到公钥
            PublicKey key = loadPublicKey("RSA", SdkConfig.appKey);
            // 加密数据
            Cipher cp = Cipher.getInstance("RSA/ECB/PKCS1Padding"); // 数据超过块大小时会报错，为此采用分段加密的办法来加密
            cp.init(Cipher.ENCRYPT_MODE, key);
            byte[] data = dataStr.getBytes("UTF-8");
            int blockSize = cp.getBlockSize(); // 加密块大小
            int outputSize = cp.getOutputSize(data.length);// 获得加密块加密后块大小
            // This is ceiling division: for example, 250 bytes with a block size of 100 give 3
            // blocks, and the last one holds 50 bytes.
            int blockCount = data.length % blockSize != 0 ? data.length / blockSize + 1: data.length / blockSize ;
            // block i is written at offset i * outputSize, so each encrypted block gets a slot of
            // outputSize bytes.
            byte[] finishData = new byte [outputSize * blockCount];//rsa加密完成后的数据将存放在这里
            for (int i =0 ; data.length - i * blockSize > 0 ; i++) {

                Logger.debug("rsa:"+i+ " size:"+blockSize);
                // Full blocks take blockSize bytes, and the final block takes whatever bytes
                // remain.
                if (data.length - i * blockSize > blockSize)
                    cp.doFinal(data, i * blockSize, blockSize, finishData, i * outputSize);
                else
                    cp.doFinal(data, i * blockSize, data.length - i * blockSize, finishData, i * outputSize);
            }
            // NO_WRAP keeps the Base64 result on one line.
            result = new String(Base64.encode(finishData, Base64.NO_WRAP));
        }
        catch (Exception e) {
        }
        return result;
    }

    // 得到公钥
    private static PublicKey loadPublicKey(String algorithm, String pubKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // DEFAULT decoding accepts line breaks in the stored key text.
        byte[] keyBytes = Base64.decode(pubKey, Base64.DEFAULT);
        final X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
        final KeyFactory fact = KeyFactory.getInstance(algorithm);
        return fact.generatePublic(spec);
    }

    // 对<字符串>进行解码
    public static String rsaDecrypt(String decodeStr){
        ByteArrayInputStream bais = null;
        ByteArrayOutputStream out;
        String result = null;
        try {
            // 得到公钥
            PublicKey key = loadPublicKey("RSA", SdkConfig.appKey);
            // 解密数据
            Cipher cp = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cp.init(Cipher.DECRYPT_MODE, key);
            bais = new ByteArrayInputStream(Base64.decode(decodeStr, Base64.NO_WRAP));
            out =  new ByteArrayOutputStream();
            byte[] returnData;
            // Ciphertext is read and decrypted in 128-byte chunks, so each encrypted block must be
            // exactly 128 bytes long.
            byte[] getData = new byte[128];
            for (int read = bais.read(getData); read!=-1; read = bais.read(getData)) {
                // A short final read gets an array of exact length, so doFinal sees only the bytes
                // that were read.
                returnData = getData.length == read?getData:new byte[read];
                for (int i = 0; i < returnData.length; i++){
                    returnData[i] = getData[i];
                }
                out.write(cp.doFinal(returnData));
            }
            // Decrypted blocks are joined before UTF-8 decoding, so a character split across two
            // blocks still decodes whole.
            result = new String(out.toByteArray(), "utf-8");
        }
        catch (Exception e) {
        }

        return result;
    }
}
