/*
 * Exposes the SKF device functions reachable through WindowSKFApi as static helpers. They cover
 * random bytes, SM2 key pairs, signing and verification, session-key export and import, symmetric
 * encryption and decryption, digests, MACs and ECC key agreement. Each helper builds an argument
 * array, sometimes with an explicit Class array of parameter types, and passes it with the native
 * function name to the inherited invokeMethod. It then turns that BaseResult into a success result
 * or an error carrying the same status. Variable-length outputs use two calls: the first passes a
 * null output to learn the size, and the second passes a buffer of that size.
 */
package org.welravio.skf.handle;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.util.bytes.Base64Utils;
import org.welravio.common.util.bytes.HexStringUtils;
import org.welravio.skf.SGDTag;
import org.welravio.skf.SKFConversionUtils;
import org.welravio.skf.cli.WindowSKFApi;
import org.welravio.skf.cli.struct.Struct_AgreementData;
import org.welravio.skf.cli.struct.Struct_BLOCKCIPHERPARAM;
import org.welravio.skf.cli.struct.Struct_DATABLOB;
import org.welravio.skf.cli.struct.Struct_ECCCIPHERBLOB;
import org.welravio.skf.cli.struct.Struct_ECCPUBLICKEYBLOB;
import org.welravio.skf.cli.struct.Struct_ECCSIGNATUREBLOB_V2;
import org.welravio.skf.cli.struct.Struct_ENVELOPEDKEYBLOB;
import org.welravio.skf.cli.struct.Struct_HashBLOB;
import org.welravio.skf.cli.struct.Struct_SessionKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKF 密码服务操作.
 *
 */
public class SKFCryptHandler extends BaseSKFHandler {
	
	/**
	 * Shared by all helpers for debug output of key coordinates, cipher blobs, wrapped key bytes
	 * and digest values.
	 */
	static final Logger log = LoggerFactory.getLogger(SKFCryptHandler.class);
	
	/**
	 * 生成随机数.
	 *
	 * @param ukey     Ukey接口.
	 * @param pHdev    设备句柄.
	 * @param randomLen 随机数长度.
	 * @return the base result.
	 */
	public static BaseResult<byte[], IBaseStatus> genRandom(
			final WindowSKFApi ukey,
			final PointerByReference pHdev,
			final int randomLen) {
		// The output buffer is exactly randomLen bytes, so randomLen must be positive, because
		// JNA's Memory rejects a zero size.
		Pointer pointer = getPointer(pHdev);
		Memory memory = new Memory(randomLen);
		try {
			Object[] args = new Object[]{pointer, memory, randomLen};
			// The type array states the signature (Pointer, Pointer, Integer) for SKF_GenRandom;
			// helpers that pass null instead supply no types.
			Class[] argsClass = new Class[]{Pointer.class, Pointer.class, Integer.class};
			BaseResult<Integer, IBaseStatus> result = invokeMethod(ukey, "SKF_GenRandom", args, argsClass);
			
			if (result.getResult()) {
				// The bytes are read out before the finally block zeroes the native buffer, and
				// the copy has the same length, so the result is exactly randomLen bytes.
				byte[] resultData = memory.getByteArray(0, randomLen);
				byte[] outputData = new byte[randomLen];
				System.arraycopy(resultData, 0, outputData, 0, resultData.length);
				return BaseResult.okData(outputData);
			} else {
				return BaseResult.error(result.getStatus());
			}
		} finally {
			// Runs on both success and error, zeroing the native buffer so the random bytes do not
			// stay in native memory.
			memory.clear();
		}
	}
	
	/**
	 * 生成SM2密钥对.
	 *
	 * @param ukey     Ukey接口.
	 * @param pHcont    容器句柄.
	 * @param algId 算法标识.
	 * @return the base result.
	 */
	public static BaseResult<Struct_ECCPUBLICKEYBLOB, IBaseStatus> genECCKeyPair(
			final WindowSKFApi ukey,
			final PointerByReference pHcont,
			final Integer algId) {
		// The empty struct is filled by the native call with the new public key's bit length and
		// coordinates, and becomes the result data on success.
		Struct_ECCPUBLICKEYBLOB pubkey = new Struct_ECCPUBLICKEYBLOB();
		Object[] args = new Object[]{getPointer(pHcont), algId, pubkey};
		BaseResult<Integer, IBaseStatus> result = invokeMethod(ukey, "SKF_GenECCKeyPair", args, null);
		//显示出具体的公钥信息
		Integer ret = result.getData();
		// These debug lines run before the success check and use the raw return code from getData
		// only as a prefix.
		log.debug(ret + " SKF_ExportPublicKey bitlen= " + pubkey.get_BitLen());
		log.debug(ret + " SKF_ExportPublicKey y = [" + HexStringUtils.toHexString(pubkey.XCoordinate) + "]");
		log.debug(ret + " SKF_ExportPublicKey x = [" + HexStringUtils.toHexString(pubkey.getX().toByteArray()) + "]");
		
		log.debug(ret + " SKF_ExportPublicKey y = [" + HexStringUtils.toHexString(pubkey.YCoordinate) + "]");
		log.debug(ret + " SKF_ExportPublicKey y = [" + HexStringUtils.toHexString(pubkey.getY().toByteArray()) + "]");
		if (result.getResult()) {
			return BaseResult.okData(pubkey);
		} else {
			return BaseResult.error(result.getStatus());
		}
	}
	
	/**
	 * 导入SM2密钥对.
	 *
	 * @param ukey             Ukey接口.
	 * @param pHcont            容器句柄.
	 * @param envelopedkeyblob 密钥结构体.
	 * @return the base result.
	 */
	public static BaseResult importECCKeyPair(
			final WindowSKFApi ukey,
			final PointerByReference pHcont,
			final Struct_ENVELOPEDKEYBLOB envelopedkeyblob
	) {
		// No parameter-type array is supplied here; the container pointer and the enveloped key
		// blob are the only arguments.
		Object[] arg = new Object[]{
				getPointer(pHcont),
				envelopedkeyblob
		};
		
		BaseResult<Integer, IBaseStatus> result = invokeMethod(ukey, "SKF_ImportECCKeyPair", arg, null);
		if (result.getResult()) {
			// A successful import carries no data, which is why the raw BaseResult type is
			// returned.
			return BaseResult.ok();
		} else {
			return BaseResult.error(result.getStatus());
		}
	}
	
	/**
	 * SM2签名.
	 *
	 * @param ukey            Ukey接口.
	 * @param p_hcont          容器句柄.
	 * @param pbr_pbHashData 待签名结构体.
	 * @return the base result.
	 */
	public static BaseResult<Struct_ECCSIGNATUREBLOB_V2, IBaseStatus> eCCSignDataV2(
			final WindowSKFApi ukey,
			final PointerByReference p_hcont,
			final Struct_HashBLOB pbr_pbHashData
	) {
		// The signature struct is written by SKF_ECCSignData and returned as the data on success.
		Struct_ECCSIGNATUREBLOB_V2 pbr_sign = new Struct_ECCSIGNATUREBLOB_V2();
		// 转输入的参数
		byte[] hash = pbr_pbHashData.hash;
		// Only the hash field of the HashBLOB is used. For example, a 32-byte SM3 digest gives a
		// 32-byte native buffer and hashLen 32; an empty hash fails at allocation.
		int hashLen = hash.length;
		Memory inputMemory = new Memory(hashLen);
		inputMemory.write(0, hash, 0, hashLen);
		
		Object[] args = new Object[]{getPointer(p_hcont), inputMemory, hashLen, pbr_sign};
		Class[] param = new Class[]{Pointer.class, Pointer.class, Integer.class, Struct_ECCSIGNATUREBLOB_V2.class};
		try {
			BaseResult<Integer, IBaseStatus> skfEccSignData = invokeMethod(ukey, "SKF_ECCSignData", args, param);
			if (skfEccSignData.getResult()) {
				return BaseResult.okData(pbr_sign);
			} else {
				return BaseResult.error(skfEccSignData.getStatus());
			}
		} finally {
			// The copied hash is zeroed whether signing succeeded or not.
			inputMemory.clear();
		}
	}
	
	
	/**
	 * SM2公钥验签.
	 *
	 * @param ukey       Ukey接口.
	 * @param pHdev      设备句柄.
	 * @param pubkey     公钥信息.
	 * @param digestData 摘要信息.
	 * @param pbrSign    签名信息.
	 * @return the base result.
	 */
	public static BaseResult<Boolean, IBaseStatus> eccVerifyV2(
			final WindowSKFApi ukey,
			final PointerByReference pHdev,
			final Struct_ECCPUBLICKEYBLOB pubkey,
			final byte[] digestData,
			final Struct_ECCSIGNATUREBLOB_V2 pbrSign
	) {
		// Verification takes the device handle rather than a container, and the public key comes
		// from the caller.
		Pointer devPoint = getPointer(pHdev);
		int ulDataLen = digestData.length;
		
		// The digest is copied into native memory of its own length; an empty digest fails at
		// allocation.
		Memory inputMemory = new Memory(ulDataLen);
		inputMemory.write(0, digestData, 0, ulDataLen);
		
		Class[] paramsType = new Class[]{Pointer.class, Struct_ECCPUBLICKEYBLOB.class, Pointer.class, Integer.class, Struct_ECCSIGNATUREBLOB_V2.class};
		Object[] args = new Object[]{devPoint, pubkey, inputMemory, ulDataLen, pbrSign};
		try {
			BaseResult<Integer, IBaseStatus> skfEccVerify = invokeMethod(ukey, "SKF_ECCVerify", args, paramsType);
			if (skfEccVerify.getResult()) {
				// A valid signature yields true, and a failed check comes back as an error status,
				// so the data is never false.
				return BaseResult.okData(true);
			} else {
				return BaseResult.error(skfEccVerify.getStatus());
			}
		} finally {
			inputMemory.clear();
		}
	}
	
	/**
	 * 导出会话密钥.
	 *
	 * @param ukey       Ukey接口.
	 * @param p_hcont     容器句柄.
	 * @param alg        对称算法标识.
	 * @param pPubKey    ECC公钥结构体.
	 * @return the base result.
	 */
	public static synchronized BaseResult<Struct_SessionKey, IBaseStatus> eCCExportSessionKey(
			final WindowSKFApi ukey,
			final PointerByReference p_hcont,
			final long alg,
			final Struct_ECCPUBLICKEYBLOB pPubKey) {
		// The static synchronized method holds the class lock, which it shares with
		// importSessionKey, so the two never run at once. Math.toIntExact throws
		// ArithmeticException for an alg outside the int range rather than truncating it.
		Integer algInt = Math.toIntExact(alg);
		// The native call writes the new session-key handle into phSessionKey and the key wrapped
		// under pPubKey into ecccipherblob.
		PointerByReference phSessionKey = new PointerByReference();
		Struct_ECCCIPHERBLOB ecccipherblob = new Struct_ECCCIPHERBLOB();
		
		Object[] args = new Object[]{getPointer(p_hcont), algInt, pPubKey, ecccipherblob, phSessionKey};
		Class[] argsClass = new Class[]{Pointer.class, Integer.class, Struct_ECCPUBLICKEYBLOB.class, Struct_ECCCIPHERBLOB.class, PointerByReference.class};
		
		log.debug("============SKFTool exportSessionKey " + algInt + " ...==================");
		
		
		BaseResult<Integer, IBaseStatus> skfEccExportSessionKey = invokeMethod(ukey, "SKF_ECCExportSessionKey", args, argsClass);
		// On failure it returns before any logging or bundling, so no partly filled blob reaches
		// the caller.
		if (!skfEccExportSessionKey.getResult()) {
			return BaseResult.error(skfEccExportSessionKey.getStatus());
		}
		
		log.debug(" SKF_ECCExportSessionKey ecccipherblob XCoordinate = [" + HexStringUtils.toHexString(ecccipherblob.XCoordinate) + "]");
		log.debug(" SKF_ECCExportSessionKey ecccipherblob YCoordinate = [" + HexStringUtils.toHexString(ecccipherblob.YCoordinate) + "]");
		log.debug(" SKF_ECCExportSessionKey ecccipherblob HASH = [" + HexStringUtils.toHexString(ecccipherblob.HASH) + "]");
		log.debug(" SKF_ECCExportSessionKey ecccipherblob CipherLen = [" + ecccipherblob.ChiperLen + "]");
		log.debug(" SKF_ECCExportSessionKey ecccipherblob Cipher = [" + HexStringUtils.toHexString(ecccipherblob.Cipher) + "]");
		log.debug(" SKF_ECCExportSessionKey ecccipherblob sessionKey = [" + phSessionKey.getValue() + "]");
		
		// Both outputs are returned together: the cipher blob holding the wrapped key, and the
		// handle reference that symmetric calls such as encrypt read with getValue.
		Struct_SessionKey sessionKey = new Struct_SessionKey();
		sessionKey.setEcccipherblob(ecccipherblob);
		sessionKey.setPhSessionKey(phSessionKey);
		return BaseResult.okData(sessionKey);
	}
	
	/**
	 * 使用外部公钥加密.
	 *
	 * @param ukey    Ukey接口.
	 * @param pHdev   设备句柄.
	 * @param pubkey  公钥信息.
	 * @param indata  待加密数据.
	 * @return the base result.
	 */
	public static BaseResult<Struct_ECCCIPHERBLOB, IBaseStatus> extECCEncrypt(
			final WindowSKFApi ukey,
			final PointerByReference pHdev,
			final Struct_ECCPUBLICKEYBLOB pubkey,
			final byte[] indata
	) {
		// indata goes in twice, wrapped as a DATABLOB and as its length; ecccipherblob is filled
		// by the call and returned on success.
		Struct_ECCCIPHERBLOB ecccipherblob = new Struct_ECCCIPHERBLOB();
		Object[] args = new Object[]{getPointer(pHdev), pubkey, new Struct_DATABLOB(indata), indata.length, ecccipherblob};
		BaseResult<Integer, IBaseStatus> result = invokeMethod(ukey, "SKF_ExtECCEncrypt", args, null);
		if (result.getResult()) {
			return BaseResult.okData(ecccipherblob);
		} else {
			return BaseResult.error(result.getStatus());
		}
	}
	
	/**
	 * SM2 导出公钥.
	 *
	 * @param ukey      Ukey接口.
	 * @param p_hcont    容器句柄.
	 * @param bSignFlag 导出密钥结构体 true签名密钥, false交换密钥.
	 * @return the base result.
	 */
	public static BaseResult<Struct_ECCPUBLICKEYBLOB, IBaseStatus> exportPublicKey(
			final WindowSKFApi ukey,
			final PointerByReference p_hcont,
			final boolean bSignFlag
	) {
		Pointer containerPoint = getPointer(p_hcont);
		// The boolean becomes 1 for the signing key and 0 for the exchange key, as the parameter
		// doc describes.
		int signFlagInt = bSignFlag ? 1 : 0;
		
		// One length reference serves both SKF_ExportPublicKey calls: the first writes the blob
		// size into it and the second receives it again.
		IntByReference lbr_pulBlobLen = new IntByReference();
		Object[] args = new Object[]{
				containerPoint,
				signFlagInt,
				null,
				lbr_pulBlobLen
		};
		Class[] argsClass = new Class[]{
				Pointer.class, Integer.class, Struct_ECCPUBLICKEYBLOB.class, IntByReference.class
		};
		// This first call passes a null struct as a size query; if it fails, the method returns
		// before a struct is allocated.
		BaseResult<Integer, IBaseStatus> skfExportPublicKeyLen = invokeMethod(ukey, "SKF_ExportPublicKey", args, argsClass);
		if (!skfExportPublicKeyLen.getResult()) {
			return BaseResult.error(skfExportPublicKeyLen.getStatus());
		}
		
		Struct_ECCPUBLICKEYBLOB pubkey = new Struct_ECCPUBLICKEYBLOB();
		
		args = new Object[]{
				containerPoint,
				signFlagInt,
				pubkey,
				lbr_pulBlobLen
		};
		
		// The second call reuses the same type array with a real struct in the third slot, so the
		// native side fills pubkey.
		BaseResult<Integer, IBaseStatus> skfExportPublicKey = invokeMethod(ukey, "SKF_ExportPublicKey", args, argsClass);
		// Freed before the status check, so the length reference is released on both outcomes of
		// the second call.
		free(lbr_pulBlobLen);
		if (!skfExportPublicKey.getResult()) {
			return BaseResult.error(skfExportPublicKey.getStatus());
		}
		return BaseResult.okData(pubkey);
	}
	
	/**
	 * 导入会话密钥.
	 *
	 * @param ukey      Ukey接口.
	 * @param p_hcont    容器句柄.
	 * @param isECC     是否是ECC密钥.
	 * @param alg       加密索引(对称/非对称).
	 * @param wrappedData 包装密钥数据.
	 * @return the base result.
	 */
	public static synchronized BaseResult<PointerByReference, IBaseStatus> importSessionKey(
			final WindowSKFApi ukey,
			final PointerByReference p_hcont,
			final boolean isECC,
			final long alg,
			final byte[] wrappedData) {
		// Shares the class lock with eCCExportSessionKey, so imports and exports never overlap
		// across threads.
		Pointer containerPointer = getPointer(p_hcont);
		PointerByReference phSessionKey = new PointerByReference();
		
		log.debug("============SKFTool importSessionKey " + alg + " ...==================");
		log.debug(" warpedData = [" + HexStringUtils.toHexString(wrappedData) + "]");
		// Math.toIntExact throws ArithmeticException for an alg that does not fit in an int.
		Integer algInt = Math.toIntExact(alg);
		
		BaseResult<Integer, IBaseStatus> skfImportSessionKey = null;
		Struct_ECCCIPHERBLOB eccCipherBlob = null;
		// For ECC, wrappedData is parsed into a cipher blob by SKFConversionUtils; otherwise it is
		// sent raw inside a DATABLOB. In both branches the length argument is the full wrappedData
		// length.
		if (isECC) {
			eccCipherBlob = SKFConversionUtils.getEccCipherBlob(wrappedData);
			Object[] args = new Object[]{
					containerPointer,
					algInt,
					eccCipherBlob,
					wrappedData.length,
					phSessionKey
			};
			skfImportSessionKey = invokeMethod(ukey, "SKF_ImportSessionKey", args, null);
			// The parsed cipher blob is zeroed right after the call, whatever its result.
			eccCipherBlob.clear();
			eccCipherBlob = null;
		} else {
			Object[] args = new Object[]{
					containerPointer,
					algInt,
					new Struct_DATABLOB(wrappedData),
					wrappedData.length,
					phSessionKey
			};
			skfImportSessionKey = invokeMethod(ukey, "SKF_ImportSessionKey", args, null);
		}
		// One of the two branches always assigns skfImportSessionKey, so it is never null here.
		if (!skfImportSessionKey.getResult()) {
			return BaseResult.error(skfImportSessionKey.getStatus());
		}
		// The reference now holds the imported key handle for encrypt, decrypt or macByKeyV3.
		return BaseResult.okData(phSessionKey);
	}
	
	/**
	 * 加密.
	 *
	 * @param ukey                      Ukey接口.
	 * @param sessionKey                会话密钥句柄.
	 * @param indata                    待加密数据.
	 * @param struct_blockcipherparam 加密参数.
	 * @return the base result.
	 */
	public static BaseResult<byte[], IBaseStatus> encrypt(
			final WindowSKFApi ukey,
			final PointerByReference sessionKey,
			final byte[] indata,
			final Struct_BLOCKCIPHERPARAM.ByValue struct_blockcipherparam) {
		// The key pointer is read once and reused for the init call and both SKF_Encrypt calls.
		Pointer pointer = sessionKey.getValue();
		Object[] args = new Object[]{pointer, struct_blockcipherparam};
		Class[] argsClass = new Class[]{Pointer.class, Struct_BLOCKCIPHERPARAM.ByValue.class};
		// SKF_EncryptInit must succeed before SKF_Encrypt; the by-value parameter struct matches
		// the ByValue class declared in the type array.
		BaseResult<Integer, IBaseStatus> skfEncryptInit = invokeMethod(ukey, "SKF_EncryptInit", args, argsClass);
		if (!skfEncryptInit.getResult()) {
			return BaseResult.error(skfEncryptInit.getStatus());
		}
		
		int inputLen = indata.length;
		Memory plainMemory = new Memory(inputLen);
		plainMemory.write(0, indata, 0, inputLen);
		
		IntByReference pulEncryptedLen = new IntByReference();
		
		// Passing Pointer.NULL as the output makes this a size query: the device writes the needed
		// ciphertext length into pulEncryptedLen.
		args = new Object[]{pointer, plainMemory, inputLen, Pointer.NULL, pulEncryptedLen};
		argsClass = new Class[]{Pointer.class, Pointer.class, Integer.class, Pointer.class, IntByReference.class};
		
		BaseResult<Integer, IBaseStatus> skfEncryptLen = invokeMethod(ukey, "SKF_Encrypt", args, argsClass);
		if (!skfEncryptLen.getResult()) {
			return BaseResult.error(skfEncryptLen.getStatus());
		}
		
		// The buffer is sized from the reported length; if the device reports zero, Memory throws
		// before the second call.
		Memory outMemory = new Memory(pulEncryptedLen.getValue());
		try {
			args = new Object[]{pointer, plainMemory, inputLen, outMemory, pulEncryptedLen};
			BaseResult<Integer, IBaseStatus> skfEncrypt = invokeMethod(ukey, "SKF_Encrypt", args, argsClass);
			if (!skfEncrypt.getResult()) {
				return BaseResult.error(skfEncrypt.getStatus());
			}
			// The length is re-read after the second call, so the result has the size the device
			// last reported. For example, a reported 32 gives a 32-byte array.
			byte[] resultData = outMemory.getByteArray(0, pulEncryptedLen.getValue());
			byte[] outputData = new byte[pulEncryptedLen.getValue()];
			System.arraycopy(resultData, 0, outputData, 0, resultData.length);
			return BaseResult.okData(outputData);
		} finally {
			// Both native buffers are zeroed here; the parameter struct is left untouched, unlike
			// in decrypt and macByKeyV3.
			outMemory.clear();
			plainMemory.clear();
		}
	}
	
	/**
	 * 解密.
	 *
	 * @param ukey                      Ukey接口.
	 * @param skey                      会话密钥句柄.
	 * @param encrypt                   待解密数据.
	 * @param struct_blockcipherparam 解密参数.
	 * @return the base result.
	 */
	public static BaseResult<byte[], IBaseStatus> decrypt(
			final WindowSKFApi ukey,
			final PointerByReference skey,
			final byte[] encrypt,
			final Struct_BLOCKCIPHERPARAM.ByValue struct_blockcipherparam
	) {
		Pointer sessionKey = skey.getValue();
		Object[] args = new Object[]{sessionKey, struct_blockcipherparam};
		// No type array is passed for SKF_DecryptInit, unlike the ByValue type given in encrypt.
		BaseResult<Integer, IBaseStatus> skfDecryptInit = invokeMethod(ukey, "SKF_DecryptInit", args, null);
		if (!skfDecryptInit.getResult()) {
			return BaseResult.error(skfDecryptInit.getStatus());
		}
		
		Memory encryptMem = new Memory(encrypt.length);
		encryptMem.write(0, encrypt, 0, encrypt.length);
		IntByReference pulDataLen = new IntByReference();
		
		// A null output makes the first SKF_Decrypt call a size query that fills pulDataLen.
		args = new Object[]{sessionKey, encryptMem, encrypt.length, Pointer.NULL, pulDataLen};
		Class[] argsClass = new Class[]{Pointer.class, Pointer.class, Integer.class, Pointer.class, IntByReference.class};
		
		BaseResult<Integer, IBaseStatus> skfDecryptLen = invokeMethod(ukey, "SKF_Decrypt", args, argsClass);
		if (!skfDecryptLen.getResult()) {
			return BaseResult.error(skfDecryptLen.getStatus());
		}
		// The plaintext buffer gets the reported size; a reported zero makes Memory throw.
		Memory outMem = new Memory(pulDataLen.getValue());
		try {
			args = new Object[]{sessionKey, encryptMem, encrypt.length, outMem, pulDataLen};
			BaseResult<Integer, IBaseStatus> skfDecrypt = invokeMethod(ukey, "SKF_Decrypt", args, argsClass);
			if (!skfDecrypt.getResult()) {
				return BaseResult.error(skfDecrypt.getStatus());
			}
			// The length is read again after the real decrypt, so the copy covers only the bytes
			// the device reports writing.
			int value = pulDataLen.getValue();
			byte[] resultData = outMem.getByteArray(0, value);
			byte[] outputData = new byte[value];
			System.arraycopy(resultData, 0, outputData, 0, resultData.length);
			return BaseResult.okData(outputData);
		} finally {
			outMem.clear();
			encryptMem.clear();
			// Besides zeroing the buffers, this clears the caller's cipher parameter struct and
			// frees the length reference, so the caller should not reuse the struct afterwards.
			struct_blockcipherparam.clear();
			free(pulDataLen);
			
		}
	}
	
	/**
	 * SM3 获取摘要信息.
	 *
	 * @param ukey      Ukey接口.
	 * @param pHdev     设备句柄.
	 * @param userid    用户ID.
	 * @param alg_hash  摘要算法[ SGD_SM3]
	 * @param indata    明文信息.
	 * @param pubkey    公钥信息.
	 * @return the base result.
	 */
	public static BaseResult<byte[], IBaseStatus> digest(
			final WindowSKFApi ukey,
			final PointerByReference pHdev,
			final String userid,
			final long alg_hash,
			final byte[] indata,
			final Struct_ECCPUBLICKEYBLOB pubkey
	) {
		PointerByReference pbr_phHash = new PointerByReference();
		IntByReference lbr_pulHashLen = new IntByReference();
		
		Integer algInt = Math.toIntExact(alg_hash);
		Pointer devPointer = getPointer(pHdev);
		
		// userid goes in as a String with String.length() as its length, so a null userid throws
		// before any native call.
		Object[] args = new Object[]{devPointer, algInt, pubkey, userid, userid.length(), pbr_phHash};
		BaseResult<Integer, IBaseStatus> skfDigestInit = invokeMethod(ukey, "SKF_DigestInit", args, null);
		if (!skfDigestInit.getResult()) {
			return BaseResult.error(skfDigestInit.getStatus());
		}
		// The hash handle from SKF_DigestInit is needed for SKF_Digest and is closed in the
		// finally block.
		Pointer p_phHash = pbr_phHash.getValue();
		
		// SGDTag gives the output size for the algorithm, so no size query is made; the same value
		// is preset in lbr_pulHashLen as the buffer capacity.
		int hashLen = SGDTag.getHashLen(alg_hash);
		//转输入的参数
		int inputLen = indata.length;
		Memory inputMemory = new Memory(inputLen);
		inputMemory.write(0, indata, 0, inputLen);
		
		Memory outMemory = new Memory(hashLen);
		lbr_pulHashLen.setValue(hashLen);
		Class[] argsClass2 = new Class[]{Pointer.class, Pointer.class, Integer.class, Pointer.class, IntByReference.class};
		Object[] digestArgs2 = new Object[]{p_phHash, inputMemory, inputLen, outMemory, lbr_pulHashLen};
		
		try {
			// A single SKF_Digest call hashes all of indata; an empty indata fails at allocation.
			BaseResult<Integer, IBaseStatus> skfDigest2 = invokeMethod(ukey, "SKF_Digest", digestArgs2, argsClass2);
			if (!skfDigest2.getResult()) {
				return BaseResult.error(skfDigest2.getStatus());
			}
			// The length is read back after the call, so the copied digest has the size the device
			// wrote.
			int value = lbr_pulHashLen.getValue();
			byte[] resultData = outMemory.getByteArray(0, value);
			byte[] outputData = new byte[value];
			System.arraycopy(resultData, 0, outputData, 0, resultData.length);
			
			log.debug(" SKF_Digest bbr_pbHashData SM3 Base64 = [" + Base64Utils.toBase64String(outputData) + "]");
			log.debug(" SKF_Digest bbr_pbHashData SM3 Hex = [" + HexStringUtils.toHexString(outputData) + "]");
			return BaseResult.okData(outputData);
		} finally {
			// Closing in finally releases the hash handle on both outcomes; a failed DigestInit
			// returns earlier, before a handle exists.
			closeHandle(ukey, p_phHash);
			outMemory.clear();
			inputMemory.clear();
		}
	}
	
	/**
	 * SKF_MacInit + SKF_Mac.
	 *
	 * @param ukey                      Ukey接口.
	 * @param sessionK                  会话密钥句柄.
	 * @param indata                    待计算MAC的数据.
	 * @param structBlockcipherparam 加密参数.
	 * @return the base result.
	 */
	public static BaseResult<byte[], IBaseStatus> macByKeyV3(
			final WindowSKFApi ukey,
			final PointerByReference sessionK,
			final byte[] indata,
			final Struct_BLOCKCIPHERPARAM structBlockcipherparam) {
		Pointer pointer = sessionK.getValue();
		PointerByReference phMac = new PointerByReference();
		
		Object[] initArgs = new Object[]{pointer, structBlockcipherparam, phMac};
		// SKF_MacInit binds the parameter struct to the key and writes a MAC handle into phMac.
		BaseResult<Integer, IBaseStatus> result = invokeMethod(ukey, "SKF_MacInit", initArgs, null);
		if (!result.getResult()) {
			return BaseResult.error(result.getStatus());
		}
		// 转输入的参数
		int macLen = 16;
		
		// The output buffer and the length reference both start at a fixed 16 bytes. After SKF_Mac
		// the length is re-read, so a MAC of 8 bytes would copy only 8.
		IntByReference pulMacLen = new IntByReference(macLen);
		Pointer macPointer = phMac.getValue();
		Memory outMemory = new Memory(macLen);
		
		int inDataLen = indata.length;
		Memory inputMemory = new Memory(inDataLen);
		inputMemory.write(0, indata, 0, inDataLen);
		
		try {
			Class[] paramType = new Class[]{Pointer.class, Pointer.class, Integer.class, Pointer.class, IntByReference.class};
			Object[] macArgs2 = new Object[]{macPointer, inputMemory, inDataLen, outMemory, pulMacLen};
			result = invokeMethod(ukey, "SKF_Mac", macArgs2, paramType);
			// The MAC handle is closed right after SKF_Mac and before the status check, so both
			// outcomes release it.
			closeHandle(ukey, macPointer);
			if (!result.getResult()) {
				return BaseResult.error(result.getStatus());
			}
			int value = pulMacLen.getValue();
			byte[] resultData = outMemory.getByteArray(0, value);
			byte[] outputData = new byte[value];
			System.arraycopy(resultData, 0, outputData, 0, resultData.length);
			return BaseResult.okData(outputData);
		} finally {
			outMemory.clear();
			inputMemory.clear();
			// Like decrypt, this zeroes the caller's parameter struct and frees the length
			// reference.
			structBlockcipherparam.clear();
			free(pulMacLen);
		}
	}
	
	/**
	 * 设置外部密钥 SKF_SetSymmKey.
	 *
	 * @param ukey  Ukey接口.
	 * @param pHdev 设备句柄.
	 * @param key   密钥信息.
	 * @param algId 算法ID  SGD_SM1_ECB SGD_SM1_CBC .
	 * @return the base result.
	 */
	public static BaseResult<PointerByReference, IBaseStatus> setSymmKey(
			final WindowSKFApi ukey,
			final PointerByReference pHdev,
			final byte[] key,
			final int algId
	) {
		// The key bytes are copied into native memory of the same length; an empty key fails at
		// allocation.
		Memory keyMemory = new Memory(key.length);
		keyMemory.write(0, key, 0, key.length);
		
		PointerByReference pbr_key = new PointerByReference();
		Pointer pointer = getPointer(pHdev);
		Class[] paramType = new Class[]{Pointer.class, Pointer.class, Integer.class, PointerByReference.class};
		Object[] args = new Object[]{pointer, keyMemory, algId, pbr_key};
		try {
			BaseResult<Integer, IBaseStatus> result = invokeMethod(ukey, "SKF_SetSymmKey", args, paramType);
			if (result.getResult()) {
				// The reference holds the new key handle, which can be passed to encrypt, decrypt
				// or macByKeyV3.
				return BaseResult.okData(pbr_key);
			} else {
				return BaseResult.error(result.getStatus());
			}
		} finally {
			// Zeroes the native copy of the key on both outcomes.
			keyMemory.clear();
		}
	}
	
	/**
	 * 生成密钥协商数据和协商句柄.
	 *
	 * @param ukey       Ukey接口
	 * @param pHcont     容器句柄
	 * @param ulAlgId    密钥协商参数
	 * @param pbID       自身信息
	 *                   <p>
	 *                   返回密钥协商结构
	 *                   1. 暂时SM2公钥
	 *                   2. 自身信息
	 *                   3. 协商句柄
	 * @return the base result.
	 */
	public static BaseResult<Struct_AgreementData, IBaseStatus> generateAgreementDataWithECC(
			final WindowSKFApi ukey,
			final PointerByReference pHcont,
			final long ulAlgId,
			final Struct_DATABLOB pbID) {
		PointerByReference phAgreementHandle = new PointerByReference();
		Struct_ECCPUBLICKEYBLOB pTempECCPubKeyBlob = new Struct_ECCPUBLICKEYBLOB();
		// Math.toIntExact throws ArithmeticException for an algorithm ID outside the int range.
		Integer algIdInt = Math.toIntExact(ulAlgId);
		
		// pbID.data and pbID.size() are passed as the ID and its length, and the call fills the
		// temporary public key and the agreement handle.
		Object[] arg = new Object[]{
				getPointer(pHcont),
				algIdInt,
				pTempECCPubKeyBlob,
				pbID.data,
				pbID.size(),
				phAgreementHandle
		};
		BaseResult<Integer, IBaseStatus> result = invokeMethod(ukey, "SKF_GenerateAgreementDataWithECC", arg, null);
		
		if (!result.getResult()) {
			return BaseResult.error(result.getStatus());
		}
		
		// The bundle holds the caller's ID blob, the filled temporary key and the agreement
		// handle; that handle is what generateKeyWithECC expects as phAgreementHandle.
		Struct_AgreementData structAgreementData = new Struct_AgreementData();
		structAgreementData.setPbID(pbID);
		structAgreementData.setTempECCPubKeyBlob(pTempECCPubKeyBlob);
		structAgreementData.setPhAgreementHandle(phAgreementHandle);
		return BaseResult.okData(structAgreementData);
	}
	
	/**
	 * 生成协商数据并计算会话密钥.
	 *
	 * @param ukey              Ukey接口
	 * @param pHcont            容器句柄
	 * @param ulAlgId           密钥协商参数
	 * @param publicBlob        自己的静态ECC公钥
	 * @param tempECCPubKeyBlob 对方的临时ECC公钥
	 * @param serverPidBlob     发起方ID
	 * @param clientPidBlob     响应方ID
	 *                          返回密钥ID结构
	 *                          1. 密钥句柄
	 *                          2. 自身信息
	 *                          3. 临时ECC公钥
	 * @return the base result.
	 */
	public static BaseResult<Struct_AgreementData, IBaseStatus> generateAgreementDataAndKeyWithECC(
			final WindowSKFApi ukey,
			final PointerByReference pHcont,
			final long ulAlgId,
			final Struct_ECCPUBLICKEYBLOB publicBlob,
			final Struct_ECCPUBLICKEYBLOB tempECCPubKeyBlob,
			final Struct_DATABLOB serverPidBlob,
			final Struct_DATABLOB clientPidBlob) {
		PointerByReference phKeyHandle = new PointerByReference();
		Struct_ECCPUBLICKEYBLOB pTempECCPubKeyBlob = new Struct_ECCPUBLICKEYBLOB();
		Integer algIdInt = Math.toIntExact(ulAlgId);
		
		// Argument order matters: own static key, the peer's temporary key, then a struct for this
		// side's new temporary key, the initiator ID and size, the responder ID and size, and the
		// key handle output.
		Object[] arg = new Object[]{
				getPointer(pHcont),
				algIdInt,
				publicBlob,
				tempECCPubKeyBlob,
				pTempECCPubKeyBlob,
				serverPidBlob,
				serverPidBlob.size(),
				clientPidBlob,
				clientPidBlob.size(),
				phKeyHandle
		};
		
		BaseResult<Integer, IBaseStatus> result = invokeMethod(ukey, "SKF_GenerateAgreementDataAndKeyWithECC", arg, null);
		
		if (!result.getResult()) {
			return BaseResult.error(result.getStatus());
		}
		
		// The same bundle type is reused here, but it carries a key handle instead of an agreement
		// handle and uses serverPidBlob as the ID.
		Struct_AgreementData structAgreementData = new Struct_AgreementData();
		structAgreementData.setPhKeyHandle(phKeyHandle);
		structAgreementData.setPbID(serverPidBlob);
		structAgreementData.setTempECCPubKeyBlob(pTempECCPubKeyBlob);
		return BaseResult.okData(structAgreementData);
		
	}
	
	/**
	 * 生成密钥会话密钥.
	 *
	 * @param ukey               Ukey接口
	 * @param phAgreementHandle  协商句柄
	 * @param responsePublicBlob 对方ECC公钥
	 * @param rspTempECCPubKeyBlob 对方的临时EC公钥
	 * @param rspPidBlob           对方的自身信息
	 * @return the base result.
	 */
	public static BaseResult<PointerByReference, IBaseStatus> generateKeyWithECC(
			final WindowSKFApi ukey,
			final PointerByReference phAgreementHandle,
			final Struct_ECCPUBLICKEYBLOB responsePublicBlob,
			final Struct_ECCPUBLICKEYBLOB rspTempECCPubKeyBlob,
			final Struct_DATABLOB rspPidBlob) {
		PointerByReference phKeyHandle = new PointerByReference();
		// The agreement handle is unwrapped as the first argument, followed by the peer's static
		// key, the peer's temporary key, and the peer's ID with its size.
		Object[] arg = new Object[]{
				getPointer(phAgreementHandle),
				responsePublicBlob,
				rspTempECCPubKeyBlob,
				rspPidBlob,
				rspPidBlob.size(),
				phKeyHandle
		};
		
		BaseResult<Integer, IBaseStatus> result = invokeMethod(ukey, "SKF_GenerateKeyWithECC", arg, null);
		if (!result.getResult()) {
			return BaseResult.error(result.getStatus());
		}
		// On success the reference holds the agreed session key handle.
		return BaseResult.okData(phKeyHandle);
	}
	
}
