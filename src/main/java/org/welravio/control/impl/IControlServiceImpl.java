/*
 * Keeps one in-memory registry of attached hardware keys (UKeyWrap), keyed by serial number, with
 * a marker for the single active device. It drives login, logout, PIN changes and owner-file
 * writes through each device's SKF interface. initKeyMap enumerates devices for each manufacturer,
 * reuses wrappers already known by serial and re-logs them in with a stored PIN. checkDeviceExist
 * rebuilds the map from live device state and falls back to a full enumeration. checkRole derives
 * each device's role from files read in two SKF applications, and updateSKFInfo records it in the
 * wrapper and in AccessControl. login must succeed before keys, the cryptor and the persistent
 * task queue are set up, and logout tears these down.
 */
package org.welravio.control.impl;

import com.sun.jna.Platform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.welravio.base.UKeyManuEnum;
import org.welravio.base.UKeyUtils;
import org.welravio.bean.DeviceWrap;
import org.welravio.bean.UKeyInfoWrap;
import org.welravio.bean.UKeyWrap;
import org.welravio.bean.crypted.CryptedHandleBean;
import org.welravio.bean.rsp.DeviceInfoRsp;
import org.welravio.bean.rsp.DeviceStorageInfoRsp;
import org.welravio.bean.rsp.SKFKeyInfo;
import org.welravio.bean.rsp.UserInfoRsp;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.rsp.impl.BaseStatusImp;
import org.welravio.common.util.bytes.HexStringUtils;
import org.welravio.constant.SDKConfig;
import org.welravio.constant.SDKStatusImp;
import org.welravio.constant.UKEYRole;
import org.welravio.constant.UKeyAppEnum;
import org.welravio.constant.UKeyFileEnum;
import org.welravio.constant.UKeyStatEnum;
import org.welravio.constant.UKeyTypeEnum;
import org.welravio.control.IControlService;
import org.welravio.crypto.ICryptoService;
import org.welravio.crypto.impl.ICryptoServiceImpl;
import org.welravio.event.CusEventListener;
import org.welravio.event.EventType;
import org.welravio.event.UKeyEventHandler;
import org.welravio.hafs.HAFSInterface;
import org.welravio.hafs.HAFSSizeInfo;
import org.welravio.hafs.HAFileSystemManage;
import org.welravio.hafs.ydx.HAFSStatus;
import org.welravio.hafs.ydx.subprocess.CusJsonUtil;
import org.welravio.init.bean.DeviceInfo;
import org.welravio.init.bean.OwnerInfo;
import org.welravio.skf.SKFConstant;
import org.welravio.skf.SKFInterface;
import org.welravio.skf.SKFStatus;
import org.welravio.skf.bean.KeyEventInfo;
import org.welravio.skf.bean.PinInfo;
import org.welravio.skf.cli.struct.Struct_DEVINFO;
import org.welravio.skf.cli.struct.Struct_FILEATTRIBUTE;
import org.welravio.skf.handle.BaseSKFHandler;
import org.welravio.skf.imp.DefaultSKF;
import org.welravio.storage.AccessControl;
import org.welravio.storage.IStorageService;
import org.welravio.storage.impl.IStorageServiceImpl;
import org.welravio.storage.queue.PersistentTaskHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton reached through getInstance, so every caller shares the same registry and event
 * subscription.
 */
public class IControlServiceImpl implements IControlService {

	private final Logger log = LoggerFactory.getLogger(IControlServiceImpl.class);

	/**
	 * Both collaborators are process-wide singletons fetched once when this instance is built.
	 */
	private final IStorageService storageService = IStorageServiceImpl.getInstance();
	private final ICryptoService cryptoService = ICryptoServiceImpl.getInstance();

	/**
	 * Shared registry holding deviceMap (serial number to DeviceWrap), showMap and the active
	 * serial. initKeyMap and checkDeviceExist replace the maps as a whole instead of editing them
	 * in place.
	 */
	private final UKeyWrap uKeyWrap = new UKeyWrap();

	private volatile Boolean needInitFlag = true;


	/**
	 * The constructor runs once, through the holder class. The removal listener is registered only
	 * off Android; on Android, unplugged devices are dropped by later enumerations instead.
	 */
	private IControlServiceImpl() {
		if (!Platform.isAndroid()) {
			UKeyEventHandler uKeyEventHandler = UKeyEventHandler.getInstance();
			uKeyEventHandler.subscribe(EventType.UKEY_STATE, new CusEventListener() {
				@Override
				public void doEvent(byte[] result) {
					// The event payload is JSON bytes decoded into KeyEventInfo.
					KeyEventInfo eventInfo = CusJsonUtil.parseObjectFromByte(result, KeyEventInfo.class);
					int eventType = eventInfo.getEventType();
					// 1: 设备插入, 2: 设备拔出
					if(1 == eventType) {
						// An insertion needs no work here; the device is picked up by the next
						// initKeyMap or checkDeviceExist pass.
						return;
					} else if(2 == eventType) {
						// The event names the device by its system name, but the map is keyed by
						// serial number, so the wrappers are scanned for a matching default name.
						String deviceName = eventInfo.getDeviceName();
						Map<String, DeviceWrap> deviceMap = uKeyWrap.getDeviceMap();
						String removeSerialNumber=null;
						Collection<DeviceWrap> values = deviceMap.values();
						for (DeviceWrap deviceWrap : values) {
							if (deviceName.equals(deviceWrap.getDefaultName())){
								removeSerialNumber=deviceWrap.getSerialNumber();
								break;
							}
						}
						// If no known wrapper matches the removed name, the event is ignored.
						if (removeSerialNumber!=null){
							DeviceWrap remove = deviceMap.remove(removeSerialNumber);
							// The removed device's HA file system is closed. The active marker is
							// cleared only when it pointed at this same serial.
							HAFileSystemManage haFileSystemManage = remove.getHaFileSystemManage();
							if (haFileSystemManage!=null){
								haFileSystemManage.getHafs().close();
							}
							if (removeSerialNumber.equals(uKeyWrap.getActiveDevice())){
								uKeyWrap.setActiveDevice(null);
							}
							log.info("remove device: "+removeSerialNumber);
						}
					}
				}

				@Override
				public String getId() {
					// Fixed identifier for this subscriber within the event handler.
					return "IControlServiceImpl";
				}

			});
		}
	}

	@Override
	public UKeyWrap getuKeyWrap() {
		return uKeyWrap;
	}

	@Override
	public BaseResult<UKeyWrap, IBaseStatus> flushDevice(String deviceName) {
		Map<String, DeviceWrap> deviceMap = uKeyWrap.getDeviceMap();
		DeviceWrap remove = deviceMap.remove(deviceName);
		DeviceWrap updateDevice = updateSKFInfo(remove);
		updateDevice.setCryptedHandleBean(new CryptedHandleBean());
		updateDevice.setReviewcryptedHandleBean(new CryptedHandleBean());
		deviceMap.put(deviceName,updateDevice);
		PersistentTaskHandler.rmQueue(deviceName);
		return BaseResult.okData(uKeyWrap);
	}

	@Override
	public BaseResult<List<DeviceInfoRsp>, IBaseStatus> getDeviceList() {
		Map<String, DeviceWrap> showMap = initKeyMap(uKeyWrap);
		return BaseResult.okData(wrapDeviceList(showMap));
	}

	@Override
	public BaseResult<List<DeviceInfo>, IBaseStatus> getDeviceListInnerWrap() {
		initKeyMap(uKeyWrap);
		Map<String, DeviceWrap> deviceMap = uKeyWrap.getDeviceMap();
		Collection<DeviceWrap> values = deviceMap.values();

		List<DeviceInfo> deviceInfoRsps = new ArrayList<>(values.size());
		values.forEach(deviceWrap -> {
			DeviceInfo deviceInfo=new DeviceInfo();
			deviceInfo.setSerialNumber(deviceWrap.getSerialNumber());
			deviceInfo.setLabel(deviceWrap.getLabel());
			deviceInfo.setDeviceName(deviceWrap.getDefaultName());
			deviceInfo.setKeyType(deviceWrap.getKeyType());
			deviceInfo.setKeyMaker(deviceWrap.getKeyMaker());
			deviceInfoRsps.add(deviceInfo);
		});
		return BaseResult.okData(deviceInfoRsps);
	}

	@Override
	public BaseResult<PinInfo, IBaseStatus> login(String deviceName, String pin) {
		Map<String, DeviceWrap> deviceMap = uKeyWrap.getDeviceMap();
		DeviceWrap deviceWrap = deviceMap.get(deviceName);
		if (deviceWrap==null){
			return BaseResult.error(SDKStatusImp.UKEY_NOT_FOUND);
		}
		// A blue key that has not been initialised is refused before any device handle is touched.
		if (UKeyStatEnum.KEY_BLUE_NOT_INIT.getType()==deviceWrap.getRole()){
			return BaseResult.error(SDKStatusImp.UKEY_NOT_INITIALIZED);
		}

		// 处理默认设备的登录
		String activeDevice = uKeyWrap.getActiveDevice();
		// Only one device can be active. The current one has its default handle closed and is
		// logged out first, even when it is the same device being logged in again; it is then
		// reopened below.
		if(activeDevice != null) {
			DeviceWrap actived = deviceMap.get(activeDevice);
			if(actived != null) {
				SKFInterface skf = actived.getSkf();
				if(skf != null) {
					skf.closeDefault();
				}
				logout(activeDevice);
			}
		}
		//登录准备
		// 1. 打开默认设备
		SKFInterface skf = deviceWrap.getSkf();
		// The device is opened on the APP2 application, where the user PIN is verified below. A
		// failure is returned with the open status.
		BaseResult openDefault = skf.openDefault(deviceWrap.getDefaultName(), UKeyAppEnum.APP2_NAME.getValue(), null);
		if (!openDefault.getResult()) {
			return BaseResult.error(openDefault.getStatus());
		}

		HAFileSystemManage haFileSystemManage = deviceWrap.getHaFileSystemManage();
		//2. 加载ha
		if (deviceWrap.getRole() > 1 && haFileSystemManage!=null){
			// HA login happens before PIN verification and only for roles above 1 that have a
			// loaded HA manager.
			BaseResult loadResult = storageService.loginHA(deviceWrap,UKeyAppEnum.HAFS_PIN.getValue());
			if (!loadResult.getResult()){
				return BaseResult.error(loadResult.getStatus());
			}

		}

		//3. skf init
		BaseResult<PinInfo, IBaseStatus> verifyPIN = skf.verifyPIN(pin, SKFConstant.USER_TYPE);
		// A failed call and a call that reports isVerify false are both returned unchanged, before
		// any state has been recorded, so callers must inspect PinInfo as well as the result flag.
		if (!verifyPIN.getResult()){
			return verifyPIN;
		}
		PinInfo data = verifyPIN.getData();

		if (!data.isVerify()){
			return verifyPIN;
		}
		// The PIN is stored only after a successful verification. keepLogin, checkRole and
		// changeApp reuse it later.
		deviceWrap.setLoginPwd(pin);
		uKeyWrap.setActiveDevice(deviceWrap.getSerialNumber());

		int role = deviceWrap.getRole();
		CryptedHandleBean cryptedHandleBean = deviceWrap.getCryptedHandleBean();
		CryptedHandleBean reviewcryptedHandleBean = deviceWrap.getReviewcryptedHandleBean();
		// Keys are prepared only when either handle bean has no P7 info, so logging in again with
		// prepared beans skips the HA file reads.
		boolean needInitKey = cryptedHandleBean.getuKeyP7Info() == null || reviewcryptedHandleBean.getuKeyP7Info() ==null;
		if (role>1&&needInitKey){
			// The same wrapper serves as both the source of the P7 files and the target of the
			// prepared keys.
			BaseResult<DeviceWrap, IBaseStatus> prepareResult = prepareDeviceKey(deviceWrap,deviceWrap);
			if (!prepareResult.getResult()){
				return BaseResult.error(prepareResult.getStatus());
			}
		}
		//prepare cryptor
		BaseResult<CryptedHandleBean, IBaseStatus> prepareSignerResult = cryptoService.prepareCryptor(deviceWrap);
		if (!prepareSignerResult.getResult()){
			return BaseResult.error(prepareSignerResult.getStatus());
		}
		if (deviceWrap.getRole()>1&&haFileSystemManage!=null){
			// The task queue starts last, after the cryptor is ready, and only for HA devices with
			// role above 1.
			PersistentTaskHandler.initQueue(deviceWrap);
		}
		// On this path the returned PinInfo reports a verified PIN.
		return verifyPIN;
	}

	@Override
	public BaseResult<DeviceWrap, IBaseStatus> prepareDeviceKey(DeviceWrap deviceWrap, DeviceWrap prepareKeyWrap) {
		//1. 读取p7
		BaseResult<byte[], IBaseStatus> mainP7File = storageService.fileExistAndRead(deviceWrap, "", UKeyFileEnum.HAFS_UKEY_MAIN_ALL_KEY_FILE.getFileName());
		if (!mainP7File.getResult()&&mainP7File.getStatus()== HAFSStatus.HAFS_FILE_NOT_FOUND_ERROR){
			log.warn("{} fund error: status {}",UKeyFileEnum.HAFS_UKEY_MAIN_ALL_KEY_FILE.getFileName(),mainP7File.getStatus());
			return BaseResult.error(SDKStatusImp.FILE_MK_NO_INIT);
		}else if (!mainP7File.getResult()){
			log.error("{} fund error: status {}",UKeyFileEnum.HAFS_UKEY_MAIN_ALL_KEY_FILE.getFileName(),mainP7File.getStatus());
			return BaseResult.error(mainP7File.getStatus());
		}
		byte[] mainP7 = mainP7File.getData();

		BaseResult<byte[], IBaseStatus> reviewP7File = storageService.fileExistAndRead(deviceWrap, "", UKeyFileEnum.HAFS_UKEY_MAIN_REVIEW_KEY_FILE.getFileName());
		if (!reviewP7File.getResult()&&reviewP7File.getStatus()== HAFSStatus.HAFS_FILE_NOT_FOUND_ERROR){
			log.error("{} fund error: status {}",UKeyFileEnum.HAFS_UKEY_MAIN_REVIEW_KEY_FILE.getFileName(),reviewP7File.getStatus());
			return BaseResult.error(SDKStatusImp.FILE_MK_NO_INIT);
		}else if (!reviewP7File.getResult()){
			log.error("{} fund error: status {}",UKeyFileEnum.HAFS_UKEY_MAIN_REVIEW_KEY_FILE.getFileName(),reviewP7File.getStatus());
			return BaseResult.error(reviewP7File.getStatus());
		}
		byte[] reviewP7 = reviewP7File.getData();

		//2. 用p7 准备加密密钥
		BaseResult<DeviceWrap, IBaseStatus> prepareCryptedResult = cryptoService.prepareEncryptKey(prepareKeyWrap,mainP7,reviewP7);
		if(!prepareCryptedResult.getResult()){
			return BaseResult.error(prepareCryptedResult.getStatus());
		}
		return prepareCryptedResult;
	}

	@Override
	public BaseResult<Boolean, IBaseStatus> logout(String deviceName) {
		Map<String, DeviceWrap> deviceMap = uKeyWrap.getDeviceMap();
		DeviceWrap deviceWrap = deviceMap.get(deviceName);
		String activeDevice = uKeyWrap.getActiveDevice();
		if (activeDevice == null || !activeDevice.equals(deviceName)){
			return BaseResult.error(SDKStatusImp.UKEY_NOT_LOGGED_IN);
		}
		SKFInterface skf = deviceWrap.getSkf();
		deviceWrap.setCryptedHandleBean(new CryptedHandleBean());
		deviceWrap.setReviewcryptedHandleBean(new CryptedHandleBean());
		uKeyWrap.setActiveDevice(null);
		// 清除保存的PIN，否则下次枚举设备时 keepLogin 会重新登录
		deviceWrap.setLoginPwd(null);
		// Both branches report TRUE. Without an SKF instance, only the in-memory state is cleared.
		if (skf!=null){
			skf.closeDefault();
			if (deviceWrap.getRole()>1){
				// The task queue is removed before the HA session is logged out.
				PersistentTaskHandler.rmQueue(deviceName);
				HAFileSystemManage haFileSystemManage = deviceWrap.getHaFileSystemManage();
				if (haFileSystemManage!=null){
					haFileSystemManage.logoutHA();
				}
			}
			return BaseResult.okData(Boolean.TRUE);
		}else {
			return BaseResult.okData(Boolean.TRUE);
		}

	}

	@Override
	public BaseResult<UKeyWrap, IBaseStatus> checkDeviceAnyoneLogin(String deviceName) {
		BaseResult<DeviceWrap, IBaseStatus> checkDeviceState = checkDeviceExist(deviceName);
		if (!checkDeviceState.getResult()){
			return BaseResult.error(checkDeviceState.getStatus());
		}
		String activeDevice = uKeyWrap.getActiveDevice();
		Map<String, DeviceWrap> deviceMap = uKeyWrap.getDeviceMap();
		if (activeDevice!=null&&deviceMap.get(activeDevice)!=null) {
			return BaseResult.okData(uKeyWrap);
		}else {
			return BaseResult.error(SDKStatusImp.UKEY_NOT_LOGGED_IN);
		}
	}

	@Override
	public BaseResult<DeviceWrap, IBaseStatus> checkDeviceActive(String deviceName) {

		Map<String, DeviceWrap> deviceMap = uKeyWrap.getDeviceMap();
		String activeDevice = uKeyWrap.getActiveDevice();
		if (activeDevice!=null&&activeDevice.equals(deviceName)) {
			return BaseResult.okData(deviceMap.get(deviceName));
		} else {
			return BaseResult.error(SDKStatusImp.UKEY_NOT_LOGGED_IN);
		}
	}

	@Override
	public BaseResult<DeviceWrap, IBaseStatus> checkDeviceExist(String deviceName) {
		Map<String, DeviceWrap> deviceMap = uKeyWrap.getDeviceMap();
		// 1. 检查与 uKeyWrap 中现有的 deviceMap 是否一致
		//每次检查都会重建
		Collection<DeviceWrap> devices = deviceMap.values();
		Iterator<DeviceWrap> iterator = devices.iterator();
		Map<String, DeviceWrap> newDeviceMap = new ConcurrentHashMap<>();
		while (iterator.hasNext()) {
			DeviceWrap next = iterator.next();
			// Cast to DefaultSKF to reach its p_hdev handle field below.
			DefaultSKF skf = (DefaultSKF) next.getSkf();

			// On Android, role > 2 entries are kept without a state query. Their SKF and HA were
			// released by initKeyMap when they went missing, so they are reloaded here only when
			// the named device asks for them.
			if (Platform.isAndroid() && next.getRole() >2){
				String serialNumber = next.getSerialNumber();
				if (skf == null && serialNumber.equals(deviceName)) {
					 UKeyManuEnum value = UKeyManuEnum.YDX;
					 String skfPath="SKFApi";
					 String hafsPath="org.welravio.hafs.YdxAndroidHAFSInterfaceImpl";
					SKFInterface skfInterface = UKeyUtils.loadSKF(value, skfPath);
					next.setSkf(skfInterface);

					// open skf
					skfInterface.openDefault(next.getDefaultName(), UKeyAppEnum.APP2_NAME.getValue(), null);
					// load hafs
					if (next.getRole() == UKeyStatEnum.KEY_BLUE_NOT_INIT.getType()||next.getRole() > 1 ) {
						// Same HA loading rule as initKeyMap: uninitialised blue keys and roles
						// above 1.
						next.setHaFileSystemManage(UKeyUtils.loadHaManage(value, hafsPath));
					}
				}
				newDeviceMap.put(next.getSerialNumber(),  next);
			}else {
				BaseResult<Long, IBaseStatus> devState = skf.getDevState(next.getDefaultName());
				// A state of 0 is treated as unplugged. The continue skips adding the device, so
				// it disappears once the new map is installed.
				if (devState.getData() == 0) {
					// 设备已拔出：取消激活并关闭ha
					if (next.getSerialNumber().equals(uKeyWrap.getActiveDevice())) {
						uKeyWrap.setActiveDevice(null);
					}
					HAFileSystemManage haFileSystemManage = next.getHaFileSystemManage();
					if (haFileSystemManage != null) {
						HAFSInterface hafs = next.getHaFileSystemManage().getHafs();
						if (hafs != null) {
							hafs.close();
						}
					}
					continue;
				}

				// 设备句柄为空时重新打开
				String defaultName = next.getDefaultName();
				// A null native handle means the device was closed earlier, so it is reopened on
				// APP2 before the usability check.
				if (skf.p_hdev == null) {
					skf.openDefault(defaultName, UKeyAppEnum.APP2_NAME.getValue(), null);
				}

				//侦查是否可用
				BaseResult<DeviceWrap, IBaseStatus> checkCanUsedResult = checkCanUsed(next);
				if (!checkCanUsedResult.getResult()){
					// Returning here leaves the old map in place, because the rebuilt map is
					// installed only after the loop finishes.
					return checkCanUsedResult;
				}

				newDeviceMap.put(next.getSerialNumber(), next);
			}
		}
		// The rebuilt map replaces the old one as a whole; anything skipped above is gone from the
		// registry.
		uKeyWrap.setDeviceMap(newDeviceMap);
		DeviceWrap deviceWrap = newDeviceMap.get(deviceName);
		if (deviceWrap != null){
			return BaseResult.okData(deviceWrap);
		}

		// 插入设备可能更改了设备信息
		initKeyMap(uKeyWrap);
		Map<String, DeviceWrap> initDeviceMap = uKeyWrap.getDeviceMap();
		DeviceWrap newDevice = initDeviceMap.get(deviceName);
		if (newDevice == null) {
			return BaseResult.error(SDKStatusImp.UKEY_NOT_FOUND);
		}
		return BaseResult.okData(newDevice);
	}

	/**
	 * Rejects KEY_NOT_TAG and UNKNOWN roles as type errors. It then probes the handle with
	 * getContainerType; SAR_DEVICE_REMOVED marks a stale handle that is reopened and checked
	 * against the stored serial.
	 */
	private BaseResult<DeviceWrap, IBaseStatus> checkCanUsed(DeviceWrap deviceWrap) {
		int role = deviceWrap.getRole();
		if (role == UKeyStatEnum.KEY_NOT_TAG.getType()||role == UKeyStatEnum.UNKNOWN.getType()){
			return BaseResult.error(SDKStatusImp.UKEY_TYPE_ERROR);
		}
		SKFInterface skf = deviceWrap.getSkf();
		BaseResult containerTypeResult = skf.getContainerType();
		if (containerTypeResult.getStatus() == SKFStatus.SAR_DEVICE_REMOVED){
			// 重新打开设备，并确认是否是同一个设备
			skf.closeDefault();
			skf.openDefault(deviceWrap.getDefaultName(), UKeyAppEnum.APP2_NAME.getValue(), null);
			BaseResult<Struct_DEVINFO, IBaseStatus> devInfo = skf.getDevInfo();
			Struct_DEVINFO data = devInfo.getData();
			String serialNumber = HexStringUtils.toHexString(data.SerialNumber);
			// A different serial behind the same name means another key now sits there, so the old
			// wrapper is removed from the registry map and the removal status is returned.
			if (!serialNumber.equals(deviceWrap.getSerialNumber())){
				uKeyWrap.getDeviceMap().remove(deviceWrap.getSerialNumber());
				return BaseResult.error(containerTypeResult.getStatus());
			}
			//连接ha
			HAFileSystemManage haFileSystemManage = deviceWrap.getHaFileSystemManage();
			if (haFileSystemManage!=null){
				// After a reopen, the HA file system is reconnected by name and unlocked with the
				// fixed HA PIN.
				haFileSystemManage.connectDev(deviceWrap.getDefaultName());
				haFileSystemManage.verifyPin(UKeyAppEnum.HAFS_PIN.getValue());
			}
			log.warn("device open again:{}",deviceWrap.getSerialNumber());
		}
		return BaseResult.okData(deviceWrap);
	}

	@Override
	public BaseResult<Boolean, IBaseStatus> changePin(String deviceName, String oldPin, String newPin) {
		Map<String, DeviceWrap> deviceMap = uKeyWrap.getDeviceMap();
		DeviceWrap activeDevice = deviceMap.get(deviceName);
		String active = uKeyWrap.getActiveDevice();
		if (active == null || !active.equals(deviceName)) {
			//无法改密码, 因为未登录该设备
			return BaseResult.error(SDKStatusImp.UKEY_NOT_LOGGED_IN);
		}
		SKFInterface skf = activeDevice.getSkf();
		BaseResult changePinResult = skf.changePIN(oldPin, newPin, SKFConstant.USER_TYPE);
		if (changePinResult.getResult()) {
			// 保存的PIN改为新PIN，否则 keepLogin 等处会用旧PIN重复校验并耗尽重试次数
			activeDevice.setLoginPwd(newPin);
			return BaseResult.okData(Boolean.TRUE);
		} else {
			BaseResult<Boolean,IBaseStatus> error = BaseResult.error(changePinResult.getStatus());
			error.setData(Boolean.FALSE);
			return error;
		}
	}

	/**
	 * One response per wrapper; the identity number and user name are null when no owner info has
	 * been read.
	 */
	private List<DeviceInfoRsp> wrapDeviceList(Map<String, DeviceWrap> deviceMap) {
		Collection<DeviceWrap> values = deviceMap.values();
		List<DeviceInfoRsp> deviceInfoRsps = new ArrayList<>(values.size());
		values.forEach(deviceWrap -> {

			OwnerInfo ownerInfo = deviceWrap.getOwnerInfo();
			if (ownerInfo == null){
				deviceInfoRsps.add(new DeviceInfoRsp(deviceWrap.getRole(), deviceWrap.getManufacturerId(), deviceWrap.getSerialNumber(), deviceWrap.getLabel(),null,null));
			}else {
				deviceInfoRsps.add(new DeviceInfoRsp(deviceWrap.getRole(), deviceWrap.getManufacturerId(), deviceWrap.getSerialNumber(), deviceWrap.getLabel(),ownerInfo.getUserIdentityNumber(),ownerInfo.getUserName()));
			}
		});
		return deviceInfoRsps;
	}

	/**
	 * Enumerates devices for every manufacturer (only YDX on Android). It builds a new deviceMap
	 * and showMap, reusing existing wrappers by serial, and returns showMap. Both registry maps
	 * are replaced at the end.
	 */
	private Map<String, DeviceWrap> initKeyMap(UKeyWrap uKeyWrap) {
		UKeyManuEnum[] values = UKeyManuEnum.values();

		Map<String, DeviceWrap> oldDeviceMap = uKeyWrap.getDeviceMap();
		uKeyWrap.getActiveDevice();

		Map<String, DeviceWrap> deviceMap = new ConcurrentHashMap<>();
		Map<String, DeviceWrap> showMap = new ConcurrentHashMap<>();
		if(Platform.isAndroid()){
			// Android 上只加载 YDX
			values=Arrays.stream(UKeyManuEnum.values()).filter(uKeyManuEnum -> uKeyManuEnum==UKeyManuEnum.YDX).toArray(UKeyManuEnum[]::new);
		}
		for (UKeyManuEnum value : values) {
			String skfPath = null;
			String hafsPath = null;
			switch (value) {
				case YDX:
					// Only YDX gets library paths. Any other manufacturer reaches loadSKF with
					// null paths and is skipped if that returns null.
					if (Platform.isWindows()){
						skfPath = "/META-INF/ydx/skf/WTSKFInterface.dll";
						hafsPath ="META-INF/ydx/hafs/JNIHAFsApi.dll";
					} else if (Platform.isAndroid()) {
						// On Android the native library is loaded by name before the SKF wrapper
						// is created.
						System.loadLibrary("SKFApi");
						skfPath = "SKFApi";
						hafsPath="org.welravio.hafs.YdxAndroidHAFSInterfaceImpl";
					}else if (Platform.isLinux()){
						skfPath = "SKFInterface";
						hafsPath="HAFsApi";
					}
					break;
				default:
					break;
			}
			//1. 预加载动态库
			SKFInterface skf = UKeyUtils.loadSKF(value, skfPath);
			if (skf == null){
				continue;
			}


			BaseResult<List<String>, IBaseStatus> enumDevs = skf.enumDev();
			// An enumeration failure or an absent key skips the whole manufacturer.
			if (!enumDevs.getResult() || enumDevs.getStatus() == SKFStatus.USBKEY_NOT_EXIST) {
				continue;
			}
			List<String> devNames = enumDevs.getData();
			for (String name : devNames) {
				DeviceWrap deviceWrap = new DeviceWrap();
				// Each device is connected only long enough to read its info. The wrapper gets its
				// own SKF instance below, so the enumerating instance can go on to the next name. A
				// device that cannot be connected or read is left out of this listing.
				if (!skf.connectDev(name).getResult()) {
					continue;
				}
				BaseResult<Struct_DEVINFO, IBaseStatus> devInfo = skf.getDevInfo();
				skf.disConnectDev();
				Struct_DEVINFO data = devInfo.getData();
				if (data == null) {
					continue;
				}
				String manufacturer = HexStringUtils.toHexString(data.Manufacturer);
				String serialNumber = HexStringUtils.toHexString(data.SerialNumber);
				// Known serials reuse their wrapper, keeping handles, crypto beans and the stored
				// PIN. keepLogin runs before the entry is removed from oldDeviceMap, because login
				// looks the serial up in the registry's current map, which is still that same old
				// map object.
				DeviceWrap existDevice = oldDeviceMap.get(serialNumber);
				if (existDevice != null) {
					deviceMap.put(serialNumber,existDevice);
					showMap.put(serialNumber,existDevice);
					keepLogin(existDevice);
					// Removing seen entries leaves oldDeviceMap holding only devices missing from
					// this pass.
					oldDeviceMap.remove(serialNumber);
					continue;
				}

				// The label bytes are decoded with the platform default charset and trimmed.
				String tag =new String(data.Label).trim();
				//2. 读取设备信息封装到 DeviceWrap
				deviceWrap.setSerialNumber(serialNumber);
				deviceWrap.setManufacturer(manufacturer);
				// Each new wrapper gets its own SKF instance from a separate loadSKF call, apart
				// from the instance used for enumeration.
				deviceWrap.setSkf(UKeyUtils.loadSKF(value, skfPath));
				deviceWrap.setManufacturerId(value.getManufacturer());
				deviceWrap.setDefaultName(name);
				deviceWrap.setLabel(tag);
				deviceWrap.setKeyMaker(value.getName());
				//3.更新明细同时更新设备列表用户信息
				deviceWrap = updateSKFInfo(deviceWrap);
				// 未初始化的蓝盘或角色大于1的设备加载ha
				if (deviceWrap.getRole() == UKeyStatEnum.KEY_BLUE_NOT_INIT.getType() || deviceWrap.getRole() > 1){
					deviceWrap.setHaFileSystemManage(UKeyUtils.loadHaManage(value, hafsPath));
				}

				deviceMap.put(serialNumber, deviceWrap);
				showMap.put(serialNumber, deviceWrap);
			}
		}
		// Leftover entries are dropped, except Android role > 2 devices. These stay in deviceMap
		// but not showMap, with their SKF closed and HA released, and checkDeviceExist reloads
		// them on demand.
		for (DeviceWrap value : oldDeviceMap.values()) {
			if(Platform.isAndroid() && value.getRole() > 2){
				SKFInterface skf = value.getSkf();
				if (skf!=null){
					skf.closeDefault();
					value.setSkf(null);
					value.setHaFileSystemManage(null);
				}
				deviceMap.put(value.getSerialNumber(),value);
			}
		}
		uKeyWrap.setDeviceMap(deviceMap);
		uKeyWrap.setShowMap(showMap);
		return showMap;

	}

	/**
	 * Restores a session for a reused wrapper that has a stored PIN by calling login again with
	 * it. On success, HA login is repeated for role > 1 devices with an HA manager. Wrappers
	 * without an SKF instance are left alone.
	 */
	private void keepLogin(DeviceWrap existDevice) {
		SKFInterface skf = existDevice.getSkf();
		if (skf == null) {
			return;
		}
		if (existDevice != null && existDevice.getLoginPwd() != null) {
			// 用保存的密码重新登录
			String loginPwd = existDevice.getLoginPwd();
			String existDeviceName = existDevice.getSerialNumber();
			BaseResult<PinInfo, IBaseStatus> login = login(existDeviceName, loginPwd);
			if (login.getResult()) {
				HAFileSystemManage haFileSystemManage = existDevice.getHaFileSystemManage();
				if (existDevice.getRole() > 1 && haFileSystemManage != null) {
					storageService.loginHA(existDevice, UKeyAppEnum.HAFS_PIN.getValue());
				}
			}
		}
	}

	@Override
	public DeviceWrap updateSKFInfo(DeviceWrap deviceWrap) {
		UKeyInfoWrap uKeyInfoWrap = checkRole(deviceWrap);
		UKeyStatEnum role = uKeyInfoWrap.getRole();
		OwnerInfo skfOwnerInfo = uKeyInfoWrap.getSkfOwnerInfo();
		AccessControl.bind(deviceWrap.getSerialNumber(),role);
		deviceWrap.setRole(role.getType());
		if (skfOwnerInfo != null) {
			//同步更新用户信息
			deviceWrap.setOwnerInfo(skfOwnerInfo);
		} else {
			//清空用户信息
			deviceWrap.setOwnerInfo(null);
		}
		return deviceWrap;
	}

	@Override
	public BaseResult<UserInfoRsp, IBaseStatus> getUserInfo(DeviceWrap deviceWrap) {
		SKFInterface skf = deviceWrap.getSkf();
		BaseResult<String, IBaseStatus> signCertResult = skf.exportCertificate(true);
		if (!signCertResult.getResult()) {
			return BaseResult.error(signCertResult.getStatus());
		}

		BaseResult<String, IBaseStatus> cryptCertResult = skf.exportCertificate(false);
		if (!cryptCertResult.getResult()) {
			return BaseResult.error(cryptCertResult.getStatus());
		}
		UserInfoRsp userInfoRsp=new UserInfoRsp();
		userInfoRsp.setEncryptCert(cryptCertResult.getData());
		userInfoRsp.setSignCert(signCertResult.getData());
		OwnerInfo ownerInfo = deviceWrap.getOwnerInfo();

		if (ownerInfo != null){
			userInfoRsp.setOwnerInfo(ownerInfo);
		}else {
			userInfoRsp.setRole(deviceWrap.getRole());
		}

		return BaseResult.okData(userInfoRsp);
	}

	/**
	 * Opens APP3 to read the owner file, then switches to APP2 to read the tag file. A missing tag
	 * gives KEY_NOT_TAG, and any other tag read failure gives UNKNOWN, both with no owner info.
	 */
	private UKeyInfoWrap checkRole(DeviceWrap deviceWrap) {
		String deviceName = deviceWrap.getDefaultName();
		SKFInterface skf = deviceWrap.getSkf();
		UKeyStatEnum role = null;
		OwnerInfo skfOwnerInfo = null;
		skf.openDefault(deviceName, UKeyAppEnum.APP3_NAME.getValue(), null);

		BaseResult<byte[], IBaseStatus> ownerFile = UKeyUtils.readFile(skf, UKeyFileEnum.SKF_UKEY_OWN_FILE.getFileName());
		// Only a "file not exist" status counts as absent; any other owner-file read error is
		// treated as present when choosing the role.
		boolean notExistResult = ownerFile.getStatus() == SKFStatus.SAR_FILE_NOT_EXIST;


		skf.changeApp(UKeyAppEnum.APP2_NAME.getValue());
		BaseResult<byte[], IBaseStatus> readResult = UKeyUtils.readFile(skf, UKeyFileEnum.SKF_UKEY_TAG_FILE.getFileName());


		if (readResult.getStatus() == SKFStatus.SAR_FILE_NOT_EXIST) {
			role =UKeyStatEnum.KEY_NOT_TAG;
		}else if (!readResult.getResult()) {
			role =UKeyStatEnum.UNKNOWN;
		}

		if(!readResult.getResult()) {
			return new UKeyInfoWrap(skfOwnerInfo, role);
		}
		SKFKeyInfo skfKeyInfo = CusJsonUtil.parseObjectFromByte(readResult.getData(), SKFKeyInfo.class);
		String keyType = skfKeyInfo.getKeyType();
			//设置设备类型

		boolean isRedKey = UKEYRole.RED.name().equals(keyType);
		boolean isBlueKey = UKEYRole.BLUE.name().equals(keyType);

		String loginPwd = deviceWrap.getLoginPwd();
		if (loginPwd!=null){
			// A stored PIN is verified again on APP2 after the app switch; the outcome does not
			// affect the role.
			skf.verifyPIN(loginPwd,SKFConstant.USER_TYPE);
		}
		if (isRedKey) {
			deviceWrap.setKeyType(UKeyTypeEnum.RedUKey.getTypeTag());
		}else if (isBlueKey) {
			deviceWrap.setKeyType(UKeyTypeEnum.BlueUKey.getTypeTag());
		}
		// Example: keyType "RED" with the owner file absent gives KEY_RED_NOT_INIT. Blue with it
		// absent gives KEY_BLUE_NOT_INIT. Any other combination, including an unrecognised
		// keyType, falls to KEY_BLUE_INITED.
		if (isRedKey && !notExistResult) {
			role=UKeyStatEnum.KEY_RED_INITED;
		} else if (isRedKey && notExistResult) {
			role=UKeyStatEnum.KEY_RED_NOT_INIT;
		} else if (isBlueKey && notExistResult) {
			role=UKeyStatEnum.KEY_BLUE_NOT_INIT;
		} else {

			role=UKeyStatEnum.KEY_BLUE_INITED;
		}

		// A readable owner file overrides the derived role with the enum whose type equals the
		// owner's role number. If none matches, or parsing yields null, the derived role stands.
		if (ownerFile.getResult()) {
			byte[] fileData = ownerFile.getData();
			skfOwnerInfo = CusJsonUtil.parseObjectFromByte(fileData, OwnerInfo.class);
			if (skfOwnerInfo == null){
				return new UKeyInfoWrap(skfOwnerInfo, role);
			}
			UKeyStatEnum[] values = UKeyStatEnum.values();
			for (int i = 0; i < values.length; i++) {
				UKeyStatEnum value = values[i];
				if (value.getType()==skfOwnerInfo.getRole()){
					role = value;
					break;
				}
			}
		}
		return new UKeyInfoWrap(skfOwnerInfo, role);
	}

	@Override
	public BaseResult<Boolean, IBaseStatus> unlockUkey(UKeyWrap data, String deviceName, String newPin) {
		Map<String, DeviceWrap> deviceMap = data.getDeviceMap();
		String activeDeviceName = data.getActiveDevice();
		DeviceWrap activeDevice = deviceMap.get(activeDeviceName);
		DeviceWrap fileDevice = deviceMap.get(deviceName);

		if (activeDevice.getRole() != UKeyStatEnum.KEY_RED_INITED.getType()) {
			return BaseResult.error(SDKStatusImp.UKEY_UNLOCK_ERROR);
		}
		byte[] genReviewResultData = storageService.getSKFDataFromCache(activeDevice, UKeyAppEnum.APP3_NAME.getValue(), UKeyFileEnum.SKF_ADMIN_REVIEW_FILE.getFileName());

		BaseResult<String, IBaseStatus> decryptStr = cryptoService.decryptConstant(activeDevice, genReviewResultData, SDKConfig.getInstance().UNLOCK);
		if (!decryptStr.getResult()) {
			return BaseResult.error(decryptStr.getStatus());
		}
		String dataStr = decryptStr.getData();
		SKFInterface fileDeviceSkf = fileDevice.getSkf();
		BaseResult<PinInfo, IBaseStatus> unlockPINResult = fileDeviceSkf.unlockPIN(dataStr, newPin);
		if (!unlockPINResult.getResult()) {
			return BaseResult.error(unlockPINResult.getStatus());
		}
		return BaseResult.okData(Boolean.TRUE);
	}

	@Override
	public BaseResult<Boolean, IBaseStatus> changeApp(String deviceName, String appName) {
		DeviceWrap deviceWrap = uKeyWrap.getDeviceMap().get(deviceName);
		SKFInterface skf = deviceWrap.getSkf();
		skf.changeApp(appName);

		String loginPwd = deviceWrap.getLoginPwd();
		if (loginPwd != null && UKeyAppEnum.APP2_NAME.getValue().equals(appName)) {
			//进行可能的验证
			skf.verifyPIN(loginPwd,SKFConstant.USER_TYPE);
		}
		return BaseResult.okData(Boolean.TRUE);
	}

	@Override
	public BaseResult<String, IBaseStatus> getManagePinFromRed(DeviceWrap activeDevice) {
		byte[] genReviewResultData = storageService.getSKFDataFromCache(activeDevice, UKeyAppEnum.APP3_NAME.getValue(), UKeyFileEnum.SKF_ADMIN_REVIEW_FILE.getFileName());
		BaseResult<String, IBaseStatus> decrypt = cryptoService.decryptConstant(activeDevice, genReviewResultData, SDKConfig.getInstance().MANAGE_PIN);
		if (!decrypt.getResult()) {
			return BaseResult.error(decrypt.getStatus());
		}
		String managePin = decrypt.getData();
		return BaseResult.okData(managePin);
	}

	@Override
	public BaseResult writeSkfInfo(DeviceWrap needInitDevice,  String managePin,OwnerInfo ownerInfo) {
		SKFInterface skf = needInitDevice.getSkf();
		skf.changeApp(UKeyAppEnum.APP3_NAME.getValue());
		//需要登录
		skf.verifyPIN(managePin,SKFConstant.USER_TYPE);
		String ownerFileName = UKeyFileEnum.SKF_UKEY_OWN_FILE.getFileName();
		String jsonStr = CusJsonUtil.toJSONStringBySortField(ownerInfo);
		byte[] dataBytes = jsonStr.getBytes(BaseSKFHandler.CHARSET);
		//这里检查确保文件不被重复写入
		BaseResult<Struct_FILEATTRIBUTE, IBaseStatus> fileInfo = skf.getFileInfo(ownerFileName);
		if (!fileInfo.getResult()&&fileInfo.getStatus() !=SKFStatus.SAR_FILE_NOT_EXIST ){
			return fileInfo;
		}else if (fileInfo.getResult()){
			skf.deleteFile(ownerFileName);
		}
		BaseResult<Boolean, IBaseStatus> writeResult = UKeyUtils.writeFile(skf, ownerFileName,dataBytes, 255L, 16L);
		if (!writeResult.getResult()){
			return writeResult;
		}
		skf.changeApp(UKeyAppEnum.APP2_NAME.getValue());
		//设置标签为用户名
		needInitDevice.setLabel(ownerInfo.getUserName());
		return skf.setLabel(ownerInfo.getUserName());
	}

	@Override
	public BaseResult clearSkfInfo(DeviceWrap needCleanDevice, String managePin) {

		SKFInterface skf = needCleanDevice.getSkf();
		skf.closeDefault();
		skf.openDefault(needCleanDevice.getDefaultName(),UKeyAppEnum.APP3_NAME.getValue(),null);
		skf.verifyPIN(managePin,SKFConstant.USER_TYPE);
		String ownerFileName = UKeyFileEnum.SKF_UKEY_OWN_FILE.getFileName();
		try {
			BaseResult<Struct_FILEATTRIBUTE, IBaseStatus> fileInfo = skf.getFileInfo(ownerFileName);
			if (fileInfo.getResult()){
				BaseResult deleteFile = skf.deleteFile(ownerFileName);
				if (!deleteFile.getResult()){
					return BaseResult.error(deleteFile.getStatus());
				}
				int role = needCleanDevice.getRole();
				if (role==UKeyStatEnum.KEY_RED_INITED.getType()){
					String name = UKeyStatEnum.KEY_RED_NOT_INIT.name();
					skf.setLabel(name);
					needCleanDevice.setLabel(name);
					return deleteFile;
				}else {
					String blueNotInit = UKeyStatEnum.KEY_BLUE_NOT_INIT.name();
					skf.setLabel(blueNotInit);
					needCleanDevice.setLabel(blueNotInit);
					return deleteFile;
				}
			}else {
				return BaseResult.error(SDKStatusImp.UKEY_HAD_CLEAN);
			}
		}finally {
			// Runs on every return path, so the device is left open on APP2 even after a failed
			// delete.
			skf.openDefault(needCleanDevice.getDefaultName(),UKeyAppEnum.APP2_NAME.getValue(),null);
		}
	}

	@Override
	public BaseResult<DeviceStorageInfoRsp, IBaseStatus> getDeviceStorageInfo(DeviceWrap deviceWrap) {

		HAFileSystemManage haFileSystemManage = deviceWrap.getHaFileSystemManage();
		if (haFileSystemManage == null){
			return BaseResult.error(BaseStatusImp.PARAM_ERROR);
		}
		String activeDevice = uKeyWrap.getActiveDevice();
		if (activeDevice == null || !activeDevice.equals(deviceWrap.getSerialNumber())){
			storageService.loginHA(deviceWrap,UKeyAppEnum.HAFS_PIN.getValue());
		}
		BaseResult<HAFSSizeInfo, IBaseStatus> storageInfo = haFileSystemManage.getDeviceStorageInfo();
		if (!storageInfo.getResult()){
			return BaseResult.error(storageInfo.getStatus());
		}
		HAFSSizeInfo data = storageInfo.getData();
		DeviceStorageInfoRsp deviceStorageInfoRsp = new DeviceStorageInfoRsp();
		deviceStorageInfoRsp.setFreeSize(data.getFreeSize());
		deviceStorageInfoRsp.setTotalSize(data.getTotalSize());
		return BaseResult.okData(deviceStorageInfoRsp);
	}

	/**
	 * Holder idiom: the instance is built on the first getInstance call under JVM
	 * class-initialisation locking, so the constructor and its subscription run only once.
	 */
	private static class InnerInstance {
		private final static IControlServiceImpl instance = new IControlServiceImpl();
	}

	public static IControlService getInstance() {
		return IControlServiceImpl.InnerInstance.instance;
	}


}
