/*
 * Room is a stored area with a name, a group number (gpNo), a string id and a foreign collection
 * of devices. It is kept in sync with AreaManager's room list and with DeviceManager's live BLE
 * list. CREATE, MODIFY_NAME and DELETE write through DataBaseUtil and then update or reload those
 * managers. getDevices merges stored device rows with live online, notify, state and RSSI values
 * matched by MAC. REFRESH_DATA reads devices from AreaManager's own copy of the room, so callers
 * holding another instance still see current data.
 */
package com.ixvizo.sdk.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.ixvizo.sdk.bleinterface.IMsgCallBack;
import com.ixvizo.sdk.db.DataBaseUtil;
import com.ixvizo.sdk.device.BaseControlDevice;
import com.ixvizo.sdk.device.LightBleDigitalBlueSky;
import com.ixvizo.sdk.device.LightOnlySwitch;
import com.ixvizo.sdk.device.Panel;
import com.ixvizo.sdk.device.PanelVirtual;
import com.ixvizo.sdk.device.PanelVirtualAPP;
import com.ixvizo.sdk.device.PanelVirtualAuto;
import com.ixvizo.sdk.device.PanelVirtualDaylight;
import com.ixvizo.sdk.manger.AreaManager;
import com.ixvizo.sdk.manger.DeviceManager;
import com.ixvizo.sdk.util.LogUtils;
import com.ixvizo.sdk.util.SPUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Stored as an ORMLite table; roomId is the id column, so it identifies the row that saveRoom and
 * deleteRoom act on.
 */
@DatabaseTable
public class Room implements Serializable,Cloneable {

	@DatabaseField
	private String areaName;
	@DatabaseField
	private int gpNo;
	@DatabaseField(id=true)
	private String roomId;
    /**
     * Filled by ORMLite from device rows that point at this room, and replaced by CREATE with an
     * in-memory list of its three virtual panels. When it is null, both getDevices overloads
     * return an empty list.
     */
    @ForeignCollectionField
    private Collection<BaseControlDevice> devices;
    
	/**
	 * super.clone is a shallow copy, so the clone and the original share the same devices
	 * collection.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
    
	public Room(String name) {
		this.areaName = name;
	}

	public Room() {

	}

	/**
	 * The new name is set in memory before the save runs. callBack gets 200 only after both the
	 * save and the AreaManager reload succeed; a failure of either is passed on to its onFail.
	 */
	public void MODIFY_NAME(String newName,final IMsgCallBack callBack) {//修改房间名称
		this.areaName = newName;
		DataBaseUtil.saveRoom(this, true,new IMsgCallBack() {
			
			@Override
			public void onSuccess(int code,String msg,final List<?> data){
				AreaManager.getInstance().init(new IMsgCallBack() {
					@Override
					public void onSuccess(int code,String msg,final List<?> data) {
						callBack.onSuccess(200,null,null);
					}
					
					@Override
					public void onFail(int code, String msg,List<?> failDevice) {
						callBack.onFail(code, msg, failDevice);
						
					}
				});
			}
			
			@Override
			public void onFail(int code, String msg,List<?> failDevice) {
				callBack.onFail(code, msg, failDevice);
				
			}
		});
	}

	/**
	 * With isAllData true, every device in this room is returned and productClass and productSku
	 * are ignored. With false, both values must also match. Each matched device takes live values
	 * from the first BLE-list entry whose MAC matches, ignoring case. If no entry matches, it
	 * keeps its stored values and is still returned.
	 */
	public List<BaseControlDevice> getDevices(boolean isAllData,short productClass,short productSku) {
		DeviceManager deviceManager = DeviceManager.getInstance();
		List<BaseControlDevice> deviceList = deviceManager.getBleList(false);

		List<BaseControlDevice> data = new ArrayList<>();
		if (devices != null) {
			LogUtils.d("Jas", getAreaName() + " 从内存获取的设备数 " + devices.size());
			Iterator<BaseControlDevice> iteratorDevices = devices.iterator();
			// These three class and SKU pairs are the only queries that can keep a virtual panel
			// type in the result, as the filters below show. For them, room-less virtual panels
			// are reattached first, then the calling thread blocks for 300 ms.
			if((productClass==6&&productSku==6)||(productClass==6&&productSku==7)||(productClass==0x3000&&productSku==8)){
				checkNoRoomAppPanelAndVirtualPanel();
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			while (iteratorDevices.hasNext()) {
				BaseControlDevice databaseDevice = iteratorDevices.next();

				// A device in this collection with no room is skipped rather than matched by id.
				if(databaseDevice.getRoom()==null){
					continue;
				}
				boolean add = false;
				if(isAllData&&databaseDevice.getRoom().getRoomId().equalsIgnoreCase(roomId)){
					add=true;
				}else if(!isAllData&&databaseDevice.getRoom().getRoomId().equalsIgnoreCase(roomId)
						&&databaseDevice.getProductClass() == productClass
						&& databaseDevice.getProductSku() == productSku
						){
					add=true;
				}
				if (add) {
					for (int i = 0; i < deviceList.size(); i++) {
						if (databaseDevice.getMac().equalsIgnoreCase(deviceList.get(i).getMac())) {
							// Power is copied only for Panel devices; the other live fields are
							// copied for every match.
							if (databaseDevice instanceof Panel) {
								Panel panel = (Panel) deviceList.get(i);
								((Panel)databaseDevice).setPower(panel.getPower());
							}
							databaseDevice.setOnline(deviceList.get(i).isOnline());
							databaseDevice.setGetNotify(deviceList.get(i).isGetNotify());
							databaseDevice.setNotifyInfo(deviceList.get(i));
                            databaseDevice.setState(deviceList.get(i).getState());
                            databaseDevice.setRssi(deviceList.get(i).getRssi());
							break;
						}
					}
					data.add(databaseDevice);
				}
			}
			// PanelVirtualAuto survives only a query with isAllData false, class 6 and SKU 7. For
			// example, (false, 6, 6) drops it, and so does any query with isAllData true. The two
			// blocks below apply the same rule to PanelVirtualAPP with (6, 6) and to
			// PanelVirtualDaylight with (0x3000, 8). So an isAllData query never returns any of
			// the three types.
			if(!(isAllData)&&productClass==6&&productSku==7){
			}else{
				for (int i = 0; i < data.size(); i++) {
					if(data.get(i) instanceof PanelVirtualAuto){
						data.remove(i);
						// Steps back one because remove shifts the next element into index i.
						i--;
					}
				}
			}
			if(!(isAllData)&&productClass==6&&productSku==6){
			}else{
				for (int i = 0; i < data.size(); i++) {
					if(data.get(i) instanceof PanelVirtualAPP){
						data.remove(i);
						i--;
					}
				}
			}

			if(!(isAllData)&&productClass==0x3000&&productSku==8){
			}else{
				for (int i = 0; i < data.size(); i++) {
					if(data.get(i) instanceof PanelVirtualDaylight){
						data.remove(i);
						i--;
					}
				}
			}


			LogUtils.d("Jas", getAreaName() + " 返回的设备数：" + data.size());
		}
		return data;
	}
	
	/**
	 * Filters by type instead: deviceClass also matches its subclasses, and Panel power is not copied.
	 * Room-less virtual panels are reattached first when deviceClass is PanelVirtual or a subtype of
	 * it.
	 */
	public List<BaseControlDevice> getDevices(Class<?> deviceClass) {
		List<BaseControlDevice> deviceList = DeviceManager.getInstance().getBleList(false);
		
		List<BaseControlDevice> data = new ArrayList<>();
		if (devices != null) {
			LogUtils.d("Jas", getAreaName() + " 从内存获取的设备数 " + devices.size());
			Iterator<BaseControlDevice> iteratorDevices = devices.iterator();
			if(PanelVirtual.class.isAssignableFrom(deviceClass)){
				checkNoRoomAppPanelAndVirtualPanel();
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			while (iteratorDevices.hasNext()) {
				
				BaseControlDevice databaseDevice = iteratorDevices.next();
				if(databaseDevice.getRoom()==null){
					continue;
				}
				boolean add = false;
				if(databaseDevice.getRoom().getRoomId().equalsIgnoreCase(roomId) && deviceClass.isAssignableFrom(databaseDevice.getClass())){
					add=true;
				}
				if (add) {
					for (int i = 0; i < deviceList.size(); i++) {
						if (databaseDevice.getMac().equalsIgnoreCase(deviceList.get(i).getMac())) {
								databaseDevice.setOnline(deviceList.get(i).isOnline());
								databaseDevice.setGetNotify(deviceList.get(i).isGetNotify());
								databaseDevice.setNotifyInfo(deviceList.get(i));
	                            databaseDevice.setState(deviceList.get(i).getState());
	                            databaseDevice.setRssi(deviceList.get(i).getRssi());
							break;
						}
					}
					data.add(databaseDevice);
				}
			}
			LogUtils.d("Jas", getAreaName() + " 返回的设备数：" + data.size());
		}
		return data;
	}
	/**
	 * Looks for PanelVirtual devices in the full BLE list that have no room. It takes the part of
	 * deviceName after the first DefaultName.length() characters as a room id. For example, a
	 * default name of length 5 and the device name "PanelR12" give "R12". If a room with that id
	 * exists, the panel is bound to it and saved. Only the lengths are compared; the leading
	 * characters are not checked against DefaultName.
	 */
	private void checkNoRoomAppPanelAndVirtualPanel(){
		List<BaseControlDevice> deviceList = DeviceManager.getInstance().getBleList(true);
		List<BaseControlDevice> panels = new ArrayList<>();
		for (int i = 0; i < deviceList.size(); i++) {
			BaseControlDevice baseControlDevice = deviceList.get(i);
			if(baseControlDevice instanceof PanelVirtual){
				panels.add(baseControlDevice);
			}
		}
		for (int j = 0; j < panels.size(); j++) {
			BaseControlDevice baseControlDevice = panels.get(j);
			if(baseControlDevice.getRoom()!=null){
				continue;
			}
			String deviceName = baseControlDevice.getDeviceName();
			String DefaultName = baseControlDevice.getDefaultName();
			LogUtils.d("jas","deviceName:"+deviceName+"    DefaultName:"+DefaultName);
			if(deviceName.length()>0){
				if(DefaultName.length()<deviceName.length()){
					String roomId = deviceName.substring(DefaultName.length());
					Room room = DataBaseUtil.getRoomById(roomId);
					if(room!=null){
						baseControlDevice.setRoom(room);
						DataBaseUtil.saveBleDevice(baseControlDevice, true, null);
					}
				}
			}
		}
	}
	/**
	 * Saves with the flag true and no callback, so the caller gets no result from the save.
	 */
	public void saveToDb() {
		DataBaseUtil.saveRoom(this, true, null);
	}

	/**
	 * Steps run in order: assign a new gpNo, add the room to AreaManager's list, then save it.
	 * Next, one PanelVirtualAPP, one PanelVirtualAuto and one PanelVirtualDaylight are created,
	 * bound to this room, saved and added to DeviceManager. devices is then replaced by exactly
	 * those three. callBack gets 200 synchronously and has no failure path, so it must not be
	 * null.
	 */
	public void CREATE(IMsgCallBack callBack) {
		setGpNo(AreaManager.getInstance().generateRoomGpNo());
		AreaManager.getInstance().addRoomToList(this);
		this.saveToDb();
		PanelVirtualAPP panelVirtualAPP = new PanelVirtualAPP();
		panelVirtualAPP.setRoom(this);
		DataBaseUtil.saveBleDevice(panelVirtualAPP, true, null);
		PanelVirtualAuto panelVirtualAuto = new PanelVirtualAuto();
		panelVirtualAuto.setRoom(this);
		DataBaseUtil.saveBleDevice(panelVirtualAuto, true, null);

		LogUtils.d("Jas","PanelVirtualDaylight()3");
		PanelVirtualDaylight panelVirtualDaylight = new PanelVirtualDaylight();
		panelVirtualDaylight.setRoom(this);
		DataBaseUtil.saveBleDevice(panelVirtualDaylight, true, null);

		DeviceManager.getInstance().addBleDeviceToList(panelVirtualAPP);
		DeviceManager.getInstance().addBleDeviceToList(panelVirtualAuto);
		DeviceManager.getInstance().addBleDeviceToList(panelVirtualDaylight);

		List<BaseControlDevice> devicesList = new ArrayList<>();
		devicesList.add(panelVirtualAPP);
		devicesList.add(panelVirtualAuto);
		devicesList.add(panelVirtualDaylight);
		setDevices(devicesList);
		
		LogUtils.d("Jas","创建房间回调成功");
		callBack.onSuccess(200,null,null);
	}
	
	/**
	 * Makes this room the current one and stores its gpNo under "room_gp_no" in SPUtils.
	 */
	public void CHOOSE() {
		AreaManager.getInstance().setCurrentRoom(this);
		SPUtils.put("room_gp_no", getGpNo());	
	}
	
	  /**
	   * Finds the room with the same id (ignoring case) in AreaManager's list and asks it for
	   * devices; if several match, the last one wins. Returns an empty list if none matches. The
	   * lookup and the device read run under the AreaManager.class lock, which includes any 300 ms
	   * sleep in getDevices.
	   */
	  public    List<BaseControlDevice> REFRESH_DATA(boolean isAllData,short productClass,short productSku) {
			synchronized (AreaManager.class) {
				List<Room> list = AreaManager.getInstance().getAreaList();
				Room room = null;
				for (int i = 0; i < list.size(); i++) {
					if (list.get(i).getRoomId().equalsIgnoreCase(roomId)) {
						room = list.get(i);

					}
				}
				if (room != null) {
					return room.getDevices(isAllData,productClass,productSku);
				} else {
					return new ArrayList<>();
				}
			}
		}
	  /**
	   * Same lookup as the overload above, delegating to the class-based filter.
	   */
	  public   List<BaseControlDevice> REFRESH_DATA(Class<?> deviceClass) {
			synchronized (AreaManager.class) {
				List<Room> list = AreaManager.getInstance().getAreaList();
				Room room = null;
				for (int i = 0; i < list.size(); i++) {
					if (list.get(i).getRoomId().equalsIgnoreCase(roomId)) {
						room = list.get(i);

					}
				}
				if (room != null) {
					return room.getDevices(deviceClass);
				} else {
					return new ArrayList<>();
				}
			}
		}



	/**
	 * The three virtual panel kinds are deleted first. Each query goes through REFRESH_DATA, which
	 * finds the room in AreaManager's list, so it must run before removeRoom or it would return
	 * nothing. Each query also sleeps 300 ms. Rules stored under this gpNo and the room row
	 * follow. Last, DeviceManager reloads its BLE list and reports to callBack.
	 */
	public void DELETE(IMsgCallBack callBack) {
			List<BaseControlDevice> appPanels = REFRESH_DATA(false,(short)6,(short)6);
		for (int i = 0; i < appPanels.size(); i++) {
			LogUtils.d("Jas",appPanels.get(i).getRoom().getAreaName()+" 删除APP面板 "+appPanels.get(i).getMac());
			DataBaseUtil.deleteDevice(appPanels.get(i));
		}
		List<BaseControlDevice> autoPanels = REFRESH_DATA(false,(short)6,(short)7);
		for (int i = 0; i < autoPanels.size(); i++) {
			LogUtils.d("Jas",autoPanels.get(i).getRoom().getAreaName()+" 删除Virtual面板 "+autoPanels.get(i).getMac());
			DataBaseUtil.deleteDevice(autoPanels.get(i));
		}

		List<BaseControlDevice> daylightPanels = REFRESH_DATA(false,(short)0x3000,(short)8);
		for (int i = 0; i < daylightPanels.size(); i++) {
			LogUtils.d("Jas",daylightPanels.get(i).getRoom().getAreaName()+" 删除Daylight面板 "+daylightPanels.get(i).getMac());
			DataBaseUtil.deleteDevice(daylightPanels.get(i));
		}
		DataBaseUtil.deleteIftttByGpNo(gpNo);
		DataBaseUtil.deleteDeviceIftttByGpNo(gpNo);
		DataBaseUtil.deleteRoom(this);
		AreaManager.getInstance().removeRoom(this);
		DeviceManager.getInstance().initBleList(callBack);

	}

	
	public Collection<BaseControlDevice> getDevices() {
		return devices;
	}

	public void setDevices(Collection<BaseControlDevice> devices) {
		this.devices = devices;
	}

	public String getAreaName() {
		return areaName;
	}

	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}

	public int getGpNo() {
		return gpNo;
	}

	public void setGpNo(int gpNo) {
		this.gpNo = gpNo;
	}



	public String getRoomId() {
		return roomId;
	}

	public void setRoomId(String roomId) {
		this.roomId = roomId;
	}

	/**
	 * Starts from all devices in the room; with isAllData true, virtual panels are already
	 * excluded. It then removes LightOnlySwitch and LightBleDigitalBlueSky devices. remove(i--)
	 * keeps the index on the element that moved into the gap.
	 */
	public List<BaseControlDevice> GET_SUPPORT_DAYLIGHT_DEVICES() {
		List<BaseControlDevice> availableDevices = REFRESH_DATA(true,(short)0,(short)0);
		for (int i = 0; i < availableDevices.size(); i++) {
			if(availableDevices.get(i) instanceof LightOnlySwitch||availableDevices.get(i) instanceof LightBleDigitalBlueSky){
				availableDevices.remove(i--);
			}
		}
		return availableDevices;
	}
}
