/*
 * Groups the values one key-agreement exchange carries between calls: holders for an agreement
 * handle and a key handle, a temporary ECC public key block, and an ID data block. All four fields
 * start null and are package-private, and the accessors set and return them without checks.
 */
package org.welravio.skf.cli.struct;

import com.sun.jna.ptr.PointerByReference;

/**
 * 密钥协商数据
 */
public class Struct_AgreementData {
	PointerByReference phAgreementHandle=null;
	PointerByReference   phKeyHandle=null;
	Struct_ECCPUBLICKEYBLOB    tempECCPubKeyBlob = null;
	Struct_DATABLOB            pbID=null;
	
	
	public PointerByReference getPhAgreementHandle() {
		return phAgreementHandle;
	}
	public void setPhAgreementHandle(PointerByReference phAgreementHandle) {
		this.phAgreementHandle = phAgreementHandle;
	}
	public PointerByReference getPhKeyHandle() {
		return phKeyHandle;
	}
	public void setPhKeyHandle(PointerByReference phKeyHandle) {
		this.phKeyHandle = phKeyHandle;
	}
	public Struct_ECCPUBLICKEYBLOB getTempECCPubKeyBlob() {
		return tempECCPubKeyBlob;
	}
	public void setTempECCPubKeyBlob(Struct_ECCPUBLICKEYBLOB tempECCPubKeyBlob) {
		this.tempECCPubKeyBlob = tempECCPubKeyBlob;
	}
	public Struct_DATABLOB getPbID() {
		return pbID;
	}
	public void setPbID(Struct_DATABLOB pbID) {
		this.pbID = pbID;
	}

	

}
