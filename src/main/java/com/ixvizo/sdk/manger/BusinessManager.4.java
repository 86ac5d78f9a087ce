package com.ixvizo.sdk.manger;

import android.content.Intent;
import com.ixvizo.sdk.R;
import com.ixvizo.sdk.application.BLEApplication;
import com.ixvizo.sdk.bleinterface.IMsgCallBack;
import com.ixvizo.sdk.db.DataBaseUtil;
import com.ixvizo.sdk.device.BaseControlDevice;
import com.ixvizo.sdk.device.Light;
import com.ixvizo.sdk.device.Panel;
import com.ixvizo.sdk.device.Sensor;
import com.ixvizo.sdk.model.Button;
import com.ixvizo.sdk.model.DeviceIfttt;
import com.ixvizo.sdk.model.SensorEvent;
import com.ixvizo.sdk.util.LogUtils;
import com.ixvizo.sdk.util.SPUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields below carry the state of one running join or quit across asynchronous callbacks.
 * joinQuitPanel resets two of them when it starts, so a second run begun while another is still
 * waiting on callbacks would overwrite the first run's counters.
 */
public class BusinessManager {
    /**
     * Index into panel.getCommandButtons() while command groups are handled. In the quit path it
     * is reset to 0 and then indexes the filtered scene-button list. It is also the base for the
     * step numbers in the progress broadcasts.
     */
    private int currentPanelButtonNum;
    /**
     * Consecutive failures of the current group send: values 1 and 2 trigger a resend, 3 starts
     * the per-light fallback, and higher values report failure. It is set back to 0 after a
     * success and before a final failure is reported.
     */
    private int panelJoinQuitRoomFailTimes;
    /**
     * Position in the per-light fallback chain; it advances by one for every answer, whether that
     * answer is a success or a failure, until it reaches the size of the light list.
     */
    private int singleRetryDeviceNum;
    /**
     * Lights that confirmed during the per-light fallback. It is cleared when each fallback
     * starts, and at the end of the chain it is matched by MAC against the remaining lights.
     */
    private ArrayList<BaseControlDevice> singleRetrySuccessList = new ArrayList<>();

    /**
     * Preconditions: device must be a Panel, the current room must exist, and the panel needs at
     * least one command button, because index 0 is read before any send. isWindowVisibility is
     * only passed on to the add-group sends. Outcomes reach endMeshHeadGroup as onSuccess with
     * code 200, or as onFail with a code and, for group-send failures, the list of lights that did
     * not answer.
     */
    private void joinQuitPanel(final BaseControlDevice device, final boolean isJoin, final int isWindowVisibility, final IMsgCallBack endMeshHeadGroup) {

        // The version check runs before anything touches the mesh; an outdated device ends at once
        // with code 901.
        if (!DeviceManager.getInstance().isDeviceVersionLatest(device)) {
            // This pattern repeats at every exit: the target is reset to -1 unless it currently
            // equals 24. The same test also decides whether progress broadcasts are sent, so with
            // target 24 the run sends no broadcasts and leaves the target unchanged.
            if (getInstance().getCurrentTarget() != 24) {
                BusinessManager.this.setCurrentTarget(-1);
            }
            endMeshHeadGroup.onFail(901, null, null);
            return;
        }

        // At least one light of the current room must be online, otherwise the run ends with 910.
        // This is the first place that needs getCurrentRoom() to be non-null.
        if (!DeviceManager.getInstance().isRoomLightOnline(AreaManager.getInstance().getCurrentRoom().getRoomId())) {
            if (getInstance().getCurrentTarget() != 24) {
                BusinessManager.this.setCurrentTarget(-1);
            }
            endMeshHeadGroup.onFail(910, null, null);
            return;
        }

        // Both counters are reset before any callback reads them. A leftover index from an earlier
        // run would point at the wrong button, and a leftover fail count would skip the resend
        // attempts.
        currentPanelButtonNum = 0;
        panelJoinQuitRoomFailTimes = 0;
        // The cast runs only after both checks have passed. A device that is not a Panel throws
        // ClassCastException here instead of reaching the callback.
        final Panel panel = (Panel) device;
        // Holds every BLE device that already has a room. It feeds only the group-number conflict
        // check of the join path.
        List<BaseControlDevice> panelDevices = new ArrayList<>();
        final List<BaseControlDevice> needGroupOperationLight;

        //devices already in a room
        List<BaseControlDevice> bleDevices = DeviceManager.getInstance().getBleList(false);
        // Every device with a non-null room is collected here, whether it is a panel, a sensor or
        // a light; the type filter comes later, in the gpNos loop.
        for (int i = 0; i < bleDevices.size(); i++) {
            if (bleDevices.get(i).getRoom() != null) {
                panelDevices.add(bleDevices.get(i));
            }
        }

        //Light
        List<BaseControlDevice> bleLightTemp = AreaManager.getInstance().getCurrentRoom().REFRESH_DATA(true, (short) 0, (short) 0);//灯的信息
        List<BaseControlDevice> bleLightNoCasual = new ArrayList<>();
        // REFRESH_DATA returns the room's devices, and only Light instances are kept. Any other
        // type returned for the room is ignored by every group send in this method.
        for (int i = 0; i < bleLightTemp.size(); i++) {
            if (bleLightTemp.get(i) instanceof Light) {
                bleLightNoCasual.add(bleLightTemp.get(i));
            }
        }
        // needGroupOperationLight is a separate copy of the first light snapshot.
        // finalNeedGroupOperationLight below is the same object as bleLightNoCasual and is later
        // cleared, refilled and trimmed by the fallback. Because of that, the link rows saved in
        // panelAddSuccess still cover every light even when some lights were reached only one at a
        // time.
        needGroupOperationLight = new ArrayList<>();
        needGroupOperationLight.addAll(bleLightNoCasual);

        // When the room has no lights, all group work, link rows and progress broadcasts are
        // skipped, and the run goes straight to JOIN_ROOM or QUIT_ROOM in the final else branch.
        if (bleLightNoCasual.size() > 0) {
            LogUtils.d("Jas", "房间内灯具数：" + bleLightNoCasual.size());

            if (isJoin) {
                //panel and sensor gpNos
                List<Integer> gpNos = new ArrayList<>();
                // Collects the group numbers of every panel button and every sensor event among
                // the devices that have a room. Duplicates are kept because only membership
                // matters to the check below.
                for (int i = 0; i < panelDevices.size(); i++) {
                    if (panelDevices.get(i) instanceof Panel) {
                        List<Button> buttons = ((Panel) panelDevices.get(i)).getButtons();
                        for (int j = 0; j < buttons.size(); j++) {
                            LogUtils.d("Jasgpno", "panel:" + (panelDevices.get(i)).getMac() + " " + j + " gpNo:" + buttons.get(j).getGpNo());
                            gpNos.add(buttons.get(j).getGpNo());
                        }
                    }
                    if (panelDevices.get(i) instanceof Sensor) {
                        List<SensorEvent> sensorEvents = ((Sensor) panelDevices.get(i)).getSensorEvents();
                        for (int j = 0; j < sensorEvents.size(); j++) {
                            LogUtils.d("Jasgpno", "sensor:" + (panelDevices.get(i)).getMac() + " " + j + " gpNo:" + sensorEvents.get(j).getGpNo());
                            gpNos.add(sensorEvents.get(j).getGpNo());
                        }
                    }
                }

                //fail if a button's gpNo is already in use
                for (int i = 0; i < panel.getButtons().size(); i++) {
                    // Every button of the joining panel is checked, not only its command buttons.
                    // For example, panel buttons with gpNo 5 and 6 and a sensor event with gpNo 6
                    // fail on the second button. The first conflict ends the run with 908, before
                    // any broadcast or mesh send.
                    for (int j = 0; j < gpNos.size(); j++) {
                        if (((Button) panel.getButtons().get(i)).getGpNo() == gpNos.get(j)) {
                            LogUtils.d("Jasgpno", "加入设备：" + device.getMac() + " 按钮名：" + ((Button) panel.getButtons().get(i)).getName() + " 冲突的gpNo：" + ((Button) panel.getButtons().get(i)).getGpNo());
                            if (getInstance().getCurrentTarget() != 24) {
                                BusinessManager.this.setCurrentTarget(-1);
                            }
                            endMeshHeadGroup.onFail(908, null, null);
                            return;
                        }
                    }
                }
                // A join handles a single step, so the broadcast text is the R.string.step format
                // filled with 1 and 1.
                if (getInstance().getCurrentTarget() != 24) {
                    Intent intent1 = new Intent("progress_detail");
                    String progressDetail1 = String.format(BLEApplication.getInstance().getString(R.string.step), 1, 1);
                    intent1.putExtra("key_progress_detail", progressDetail1);
                    LogUtils.d("Jas", "(step 1 of 1)");
                    BroadCastManager.getInstance().sendBroadCast(intent1);
                }

                // Only an alias of bleLightNoCasual, not a copy, so every clear, refill and remove
                // below changes the list that the later failure reports hand out.
                final List<BaseControlDevice> finalNeedGroupOperationLight = bleLightNoCasual;
                // Broadcasts add-group for the room group and the first command button's group to
                // all listed lights. This callback object is passed again for resends and for any
                // further command button, so its counters and fields persist across those sends.
                DeviceManager.getInstance().getConnectDevice().allGroupJoinGroup(finalNeedGroupOperationLight, AreaManager.getInstance().getCurrentRoom().getGpNo(), isWindowVisibility, panel.getCommandButtons().get(currentPanelButtonNum).getGpNo(), new IMsgCallBack() {
                    // Holds this callback. It is set before every path that can reach
                    // panelAddSuccess, so the next command button's send reuses the same handler.
                    public IMsgCallBack topOnsuccess;

                    @Override
                    public void onSuccess(int code, String msg, List<?> data) {
                        // The broadcast succeeded for every light, so the link rows are saved and
                        // the run moves on.
                        topOnsuccess = this;
                        panelAddSuccess();
                    }

                    // Reached either from a broadcast success or from the per-light chain once
                    // every remaining light has confirmed. It always reads the group number of the
                    // command button at currentPanelButtonNum, so that index must not move before
                    // the rows are saved.
                    private void panelAddSuccess() {
                        LogUtils.d("Jas", "按钮编号：" + panel.getCommandButtons().get(currentPanelButtonNum).getButtonNo() + " " + panel.getCommandButtons().get(currentPanelButtonNum).getGpNo());
                        // A success clears the failure count, so the next button gets its own two
                        // resends and its own fallback.
                        panelJoinQuitRoomFailTimes = 0;
                        //保存面板按键组的关系
                        synchronized (DataBaseUtil.class) {
                            // The lock on DataBaseUtil.class keeps these inserts from interleaving
                            // with other code that locks the same class. One row is written per
                            // light of the original snapshot, each row pairing the light's short
                            // ID with the command button's gpNo.
                            for (int i = 0; i < needGroupOperationLight.size(); i++) {
                                DeviceIfttt baseControlDeviceIftt = new DeviceIfttt();
                                baseControlDeviceIftt.setDeviceShortId(needGroupOperationLight.get(i).getShortID());
                                baseControlDeviceIftt.setGpNo(panel.getCommandButtons().get(currentPanelButtonNum).getGpNo());
                                LogUtils.d("Jas", currentPanelButtonNum + " 存储灯和ifttt关系 设备短地址：" + needGroupOperationLight.get(i).getShortID() + " 按键组：" + panel.getCommandButtons().get(currentPanelButtonNum).getGpNo());
                                DataBaseUtil.saveBaseControlDeviceIfttt(baseControlDeviceIftt, true, null);
                            }
                        }

                        // The counter starts at 0 and is 1 after the first command button, so the
                        // test below is false at this point and the run goes on to the else
                        // branch. The if branch repeats the cycle for a further button: pause,
                        // reload the lights, report the step and send again.
                        currentPanelButtonNum++;
                        if (currentPanelButtonNum < 1) {
                            try {
                                Thread.sleep(320);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // The shared list is cleared and refilled from a fresh REFRESH_DATA.
                            // Since it is the same object that the fallback trims, this also
                            // brings back lights that an earlier fallback removed.
                            finalNeedGroupOperationLight.clear();
                            List<BaseControlDevice> bleLightTemp = AreaManager.getInstance().getCurrentRoom().REFRESH_DATA(true, (short) 0, (short) 0);//灯的信息
                            for (int i = 0; i < bleLightTemp.size(); i++) {
                                if (bleLightTemp.get(i) instanceof Light) {
                                    finalNeedGroupOperationLight.add(bleLightTemp.get(i));
                                }
                            }
                            // The connection can drop while callbacks are pending, so it is
                            // checked again before each further send. Without it the run fails
                            // with 901.
                            if (DeviceManager.getInstance().getConnectDevice() == null) {
                                if (getInstance().getCurrentTarget() != 24) {
                                    BusinessManager.this.setCurrentTarget(-1);
                                }
                                endMeshHeadGroup.onFail(901, null, null);
                            } else {
                                if (getInstance().getCurrentTarget() != 24) {
                                    Intent intent1 = new Intent("progress_detail");
                                    // The step shown is the next button's position. For the second
                                    // command button the counter is 1, so the label reads step 2.
                                    String progressDetail1 = String.format(BLEApplication.getInstance().getString(R.string.step), (currentPanelButtonNum + 1), 1);
                                    intent1.putExtra("key_progress_detail", progressDetail1);
                                    BroadCastManager.getInstance().sendBroadCast(intent1);
                                    LogUtils.d("Jas", "(step " + (currentPanelButtonNum + 1) + " of 1)");
                                }
                                DeviceManager.getInstance().getConnectDevice().allGroupJoinGroup(finalNeedGroupOperationLight, AreaManager.getInstance().getCurrentRoom().getGpNo(), isWindowVisibility, panel.getCommandButtons().get(currentPanelButtonNum).getGpNo(), topOnsuccess);
                            }
                        } else {
                            // The mesh is stopped before JOIN_ROOM, and the failure count is
                            // cleared. Only JOIN_ROOM's onSuccess reports 200 to the caller.
                            if (DeviceManager.getInstance().getConnectDevice() != null) {
                                DeviceManager.getInstance().getConnectDevice().stopMesh();
                            }
                            panelJoinQuitRoomFailTimes = 0;
                            device.JOIN_ROOM(new IMsgCallBack() {
                                @Override
                                public void onSuccess(int code, String msg, List<?> data) {
                                    // Final success of the join, after group sends and link rows;
                                    // the target rule applies here as at every other exit.
                                    if (getInstance().getCurrentTarget() != 24) {
                                        BusinessManager.this.setCurrentTarget(-1);
                                    }
                                    endMeshHeadGroup.onSuccess(200, null, null);
                                }

                                @Override
                                public void onFail(int code, String msg, List<?> data) {

                                }
                            });
                        }
                    }

                    @Override
                    public void onFail(int code, String msg, List<?> data) {
                        // onFail also stores this callback, because after a fallback in which
                        // every light confirmed, panelAddSuccess may send the next button with
                        // topOnsuccess.
                        topOnsuccess = this;
                        // Example: the first failure makes the count 1 and the second makes it 2,
                        // and both resend after 320 ms. The third makes it 3 and starts the
                        // per-light fallback. So a broadcast is tried three times in all before
                        // single sends.
                        panelJoinQuitRoomFailTimes++;
                        if (panelJoinQuitRoomFailTimes < 3) {
                            try {
                                // Blocks the callback thread for 320 ms before the resend.
                                Thread.sleep(320);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            LogUtils.d("Jas", "面板加组重试" + panelJoinQuitRoomFailTimes + "次");
                            if (DeviceManager.getInstance().getConnectDevice() == null) {
                                if (getInstance().getCurrentTarget() != 24) {
                                    BusinessManager.this.setCurrentTarget(-1);
                                }
                                endMeshHeadGroup.onFail(901, null, null);
                            } else {
                                // The resend goes to the same light list and group and passes this
                                // callback, so the next result lands back here with the count
                                // kept.
                                DeviceManager.getInstance().getConnectDevice().allGroupJoinGroup(finalNeedGroupOperationLight, AreaManager.getInstance().getCurrentRoom().getGpNo(), isWindowVisibility, panel.getCommandButtons().get(currentPanelButtonNum).getGpNo(), this);
                            }
                        } else if (panelJoinQuitRoomFailTimes == 3) {
                            // The per-light fallback runs only when there is at least one light
                            // and no more than the stored limit under key single_retry_num_retry,
                            // default 5. With the default, 4 lights get single sends, while 6
                            // lights skip them and are reported as failed right away.
                            if (finalNeedGroupOperationLight.size() > 0 && finalNeedGroupOperationLight.size() <= ((int) SPUtils.get("single_retry_num_retry", 5))) {
                                singleRetryDeviceNum = 0;
                                singleRetrySuccessList.clear();
                                // The chain starts at index 0 with cleared successes. Each answer
                                // then triggers the next send, so the lights are addressed
                                // strictly one after another.
                                LogUtils.d("Jas", "单播重试：" + finalNeedGroupOperationLight.get(singleRetryDeviceNum).getMac());
                                finalNeedGroupOperationLight.get(singleRetryDeviceNum).sendAddGroup(panel.getCommandButtons().get(currentPanelButtonNum).getGpNo(), isWindowVisibility, new IMsgCallBack() {
                                    @Override
                                    public void onSuccess(int code, String msg, List<?> data) {
                                        // The light at the current index is recorded before
                                        // singleNext moves the index on.
                                        singleRetrySuccessList.add(finalNeedGroupOperationLight.get(singleRetryDeviceNum));
                                        singleNext(msg);
                                    }

                                    // Sends to the next light, or, after the last one, removes
                                    // every confirmed light from the shared list. The lights left
                                    // over are the ones that did not answer.
                                    private void singleNext(String msg) {
                                        singleRetryDeviceNum++;
                                        if (singleRetryDeviceNum < finalNeedGroupOperationLight.size()) {
                                            LogUtils.d("Jas", "单播重试：" + finalNeedGroupOperationLight.get(singleRetryDeviceNum).getMac());
                                            finalNeedGroupOperationLight.get(singleRetryDeviceNum).sendAddGroup(panel.getCommandButtons().get(currentPanelButtonNum).getGpNo(), isWindowVisibility, this);
                                        } else {
                                            // Removal matches MACs without regard to case. After a
                                            // removal, i-- re-reads the element that has shifted
                                            // into that slot. Example: with [A, B, C] where B
                                            // confirmed, B is removed at i=1, i drops back to 0
                                            // and then visits C at index 1, leaving [A, C].
                                            for (int i = 0; i < finalNeedGroupOperationLight.size(); i++) {
                                                for (int j = 0; j < singleRetrySuccessList.size(); j++) {
                                                    if (singleRetrySuccessList.get(j).getMac().equalsIgnoreCase(finalNeedGroupOperationLight.get(i).getMac())) {
                                                        LogUtils.d("Jas", "设备单播重试成功：" + finalNeedGroupOperationLight.get(i).getMac());
                                                        finalNeedGroupOperationLight.remove(i);
                                                        i--;
                                                        break;
                                                    }
                                                }
                                            }
                                            // If every light confirmed, the fallback counts as a
                                            // broadcast success, and panelAddSuccess saves the
                                            // rows and continues.
                                            if (finalNeedGroupOperationLight.size() == 0) {
                                                panelAddSuccess();
                                            } else {
                                                // Some lights are still missing. If the connection
                                                // is gone the run fails with 903; otherwise the
                                                // remaining list is stored through setNoResDevices
                                                // and returned with 901 and the message of the last
                                                // answer.
                                                panelJoinQuitRoomFailTimes = 0;
                                                if (DeviceManager.getInstance().getConnectDevice() == null) {
                                                    if (getInstance().getCurrentTarget() != 24) {
                                                        BusinessManager.this.setCurrentTarget(-1);
                                                    }
                                                    endMeshHeadGroup.onFail(903, null, null);
                                                } else {
                                                    DeviceManager.getInstance().setNoResDevices(finalNeedGroupOperationLight);
                                                    if (getInstance().getCurrentTarget() != 24) {
                                                        BusinessManager.this.setCurrentTarget(-1);
                                                    }
                                                    endMeshHeadGroup.onFail(901, msg, finalNeedGroupOperationLight);
                                                }
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFail(int code, String msg, List<?> data) {
                                        // A failed light still advances the chain, so one silent
                                        // light cannot stall the others. It stays in the list and
                                        // is reported at the end.
                                        singleNext(msg);
                                    }
                                });

                            } else {
                                // No lights, or more lights than the fallback limit: the
                                // broadcast's own failure code and message are returned together
                                // with the whole light list.
                                panelJoinQuitRoomFailTimes = 0;
                                if (DeviceManager.getInstance().getConnectDevice() == null) {
                                    if (getInstance().getCurrentTarget() != 24) {
                                        BusinessManager.this.setCurrentTarget(-1);
                                    }
                                    endMeshHeadGroup.onFail(901, null, null);
                                } else {
                                    DeviceManager.getInstance().setNoResDevices(finalNeedGroupOperationLight);
                                    if (getInstance().getCurrentTarget() != 24) {
                                        BusinessManager.this.setCurrentTarget(-1);
                                    }
                                    endMeshHeadGroup.onFail(code, msg, finalNeedGroupOperationLight);
                                }
                            }
                        } else {
                            // A count above 3 skips both resends and the fallback and reports
                            // failure at once, with the same 901 rule when the connection is gone.
                            panelJoinQuitRoomFailTimes = 0;
                            if (DeviceManager.getInstance().getConnectDevice() == null) {
                                if (getInstance().getCurrentTarget() != 24) {
                                    BusinessManager.this.setCurrentTarget(-1);
                                }
                                endMeshHeadGroup.onFail(903, null, null);
                            } else {
                                DeviceManager.getInstance().setNoResDevices(finalNeedGroupOperationLight);
                                if (getInstance().getCurrentTarget() != 24) {
                                    BusinessManager.this.setCurrentTarget(-1);
                                }
                                endMeshHeadGroup.onFail(code, msg, finalNeedGroupOperationLight);
                            }
                        }
                    }
                });
            } else {
                //找到有ifttt的按键
                Panel panelT = (Panel) device;
                // The scene buttons that still have link rows. In this first pass they only set
                // the total step count of the progress broadcasts.
                List<Button> buttons = new ArrayList<>();
                List<Button> temp = panelT.getSceneButtons();
                for (int i = 0; i < temp.size(); i++) {
                    // A null or empty result means the button has no links, so it adds no step.
                    List<DeviceIfttt> baseControlDeviceIftt = DataBaseUtil.getBaseControlDeviceIftttByGpNo(temp.get(i).getGpNo());
                    if (baseControlDeviceIftt != null) {
                        if (baseControlDeviceIftt.size() > 0) {
                            buttons.add(temp.get(i));
                        }
                    }
                }

                // The quit counts one step for the command button plus one per linked scene
                // button. For example, with 2 linked scene buttons the broadcast text reads step 1
                // of 3.
                if (getInstance().getCurrentTarget() != 24) {
                    //发出广播
                    Intent intent1 = new Intent("progress_detail");
                    String progressDetail1 = String.format(BLEApplication.getInstance().getString(R.string.step), 1, buttons.size() + 1);
                    intent1.putExtra("key_progress_detail", progressDetail1);
                    BroadCastManager.getInstance().sendBroadCast(intent1);
                    LogUtils.d("Jas", "(step 1 of " + (buttons.size() + 1) + ")");
                }

                // The same alias as in the join path: this list is cleared, refilled and trimmed,
                // and it is the list handed to the failure reports.
                final List<BaseControlDevice> finalNeedGroupOperationLight = bleLightNoCasual;
                // Broadcasts quit-group for the room group and the first command button's group.
                // Unlike the join, there is no visibility argument.
                DeviceManager.getInstance().getConnectDevice().allGroupQuitGroup(finalNeedGroupOperationLight, AreaManager.getInstance().getCurrentRoom().getGpNo(), panel.getCommandButtons().get(currentPanelButtonNum).getGpNo(), new IMsgCallBack() {
                    // Holds this callback so that further command-button sends, including those
                    // after a fallback, reuse the same handler.
                    public IMsgCallBack topSuccess;

                    @Override
                    public void onSuccess(int code, String msg, List<?> data) {
                        topSuccess = this;
                        panelQuitGroupSuccess();
                    }

                    // Loads all link rows and deletes those whose gpNo equals the current command
                    // button's group. When a row has a non-zero RuleInstID, the rule rows with
                    // that ID are deleted as well; a zero ID deletes only the link row.
                    private void panelQuitGroupSuccess() {
                        panelJoinQuitRoomFailTimes = 0;
                        List<DeviceIfttt> baseControlDeviceIftt = DataBaseUtil.getBaseControlDeviceIftttList();
                        for (int j = 0; j < baseControlDeviceIftt.size(); j++) {
                            if (baseControlDeviceIftt.get(j).getGpNo() == panel.getCommandButtons().get(currentPanelButtonNum).getGpNo()) {
                                LogUtils.d("Jas", currentPanelButtonNum + " 删除灯和ifttt的关系 设备短地址：" + baseControlDeviceIftt.get(j).getDeviceShortId() + " 按键组：" + panel.getCommandButtons().get(currentPanelButtonNum).getGpNo());
                                //删除按键组关系表中的关系
                                DataBaseUtil.deleteBaseControlDeviceIfttt((baseControlDeviceIftt.get(j)));
                                //删除ifttt表中对应的值
                                if (baseControlDeviceIftt.get(j).getRuleInstID() != 0) {
                                    DataBaseUtil.deleteIftttByRuleInstId(baseControlDeviceIftt.get(j).getRuleInstID());
                                }
                            }
                        }

                        // As in the join, the counter reaches 1 after the first command button, so
                        // the test is false here and the else branch moves on to the scene
                        // buttons.
                        currentPanelButtonNum++;
                        if (currentPanelButtonNum < 1) {
                            try {
                                Thread.sleep(320);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            finalNeedGroupOperationLight.clear();
                            List<BaseControlDevice> bleLightTemp = AreaManager.getInstance().getCurrentRoom().REFRESH_DATA(true, (short) 0, (short) 0);//灯的信息
                            for (int i = 0; i < bleLightTemp.size(); i++) {
                                if (bleLightTemp.get(i) instanceof Light) {
                                    finalNeedGroupOperationLight.add(bleLightTemp.get(i));
                                }
                            }
                            if (DeviceManager.getInstance().getConnectDevice() == null) {
                                if (getInstance().getCurrentTarget() != 24) {
                                    BusinessManager.this.setCurrentTarget(-1);
                                }
                                endMeshHeadGroup.onFail(901, null, null);
                            } else {
                                if (getInstance().getCurrentTarget() != 24) {
                                    Intent intent1 = new Intent("progress_detail");
                                    String progressDetail1 = String.format(BLEApplication.getInstance().getString(R.string.step), (currentPanelButtonNum + 1), buttons.size() + 1);
                                    intent1.putExtra("key_progress_detail", progressDetail1);
                                    BroadCastManager.getInstance().sendBroadCast(intent1);
                                    LogUtils.d("Jas", "(step " + (currentPanelButtonNum + 1) + " of " + (buttons.size() + 1) + ")");
                                }
                                DeviceManager.getInstance().getConnectDevice().allGroupQuitGroup(finalNeedGroupOperationLight, AreaManager.getInstance().getCurrentRoom().getGpNo(), panel.getCommandButtons().get(currentPanelButtonNum).getGpNo(), topSuccess);
                            }
                        } else {
                            // From here on the counter indexes sceneButtons. The step labels add 2
                            // to it so the command step stays counted; for example, the first
                            // scene button of 2 shows step 2 of 3.
                            currentPanelButtonNum = 0;
                            List<Button> sceneButtons = new ArrayList<Button>();
                            List<Button> sceneButtonsTemp = panel.getSceneButtons();
                            for (int i = 0; i < sceneButtonsTemp.size(); i++) {
                                //恢复按键名称
                                sceneButtonsTemp.get(i).REFRESH_NAME(panel, BLEApplication.getInstance().getString(R.string.button) + (sceneButtonsTemp.get(i).getButtonNo() + 1), null);
                                // The linked scene buttons are collected again, after the command
                                // group's rows were deleted. The result can differ from the
                                // earlier buttons list, which only fed the first progress total.
                                List<DeviceIfttt> baseControlDeviceIfttList = DataBaseUtil.getBaseControlDeviceIftttByGpNo(sceneButtonsTemp.get(i).getGpNo());
                                if (baseControlDeviceIfttList != null) {
                                    if (baseControlDeviceIfttList.size() > 0) {
                                        sceneButtons.add(sceneButtonsTemp.get(i));
                                    }
                                }
                            }

                            // The light list is reloaded before the scene sends, which also
                            // restores any lights trimmed by a command-button fallback.
                            finalNeedGroupOperationLight.clear();
                            List<BaseControlDevice> bleLightTemp = AreaManager.getInstance().getCurrentRoom().REFRESH_DATA(true, (short) 0, (short) 0);//灯的信息
                            for (int i = 0; i < bleLightTemp.size(); i++) {
                                if (bleLightTemp.get(i) instanceof Light) {
                                    finalNeedGroupOperationLight.add(bleLightTemp.get(i));
                                }
                            }

                            // Scene groups are quit one by one. If no scene button has links, the
                            // run goes straight to QUIT_ROOM in the else branch.
                            if (sceneButtons.size() > 0) {
                                LogUtils.d("Jas", "需要退出" + sceneButtons.size() + "个场景按键");

                                if (getInstance().getCurrentTarget() != 24) {
                                    Intent intent1 = new Intent("progress_detail");
                                    String progressDetail1 = String.format(BLEApplication.getInstance().getString(R.string.step), (currentPanelButtonNum + 2), sceneButtons.size() + 1);
                                    intent1.putExtra("key_progress_detail", progressDetail1);
                                    BroadCastManager.getInstance().sendBroadCast(intent1);
                                    LogUtils.d("Jas", "(step " + (currentPanelButtonNum + 2) + " of " + (sceneButtons.size() + 1) + ")");
                                }

                                // Quit-group for the first linked scene button. The new callback
                                // below handles the resends and the following scene buttons.
                                DeviceManager.getInstance().getConnectDevice().allGroupQuitGroup(finalNeedGroupOperationLight, AreaManager.getInstance().getCurrentRoom().getGpNo(), sceneButtons.get(currentPanelButtonNum).getGpNo(), new IMsgCallBack() {
                                    // Holds this scene callback so that later scene-button sends
                                    // reuse it with its counters intact.
                                    public IMsgCallBack sceneTopSuccess;

                                    @Override
                                    public void onSuccess(int code, String msg, List<?> data) {
                                        sceneTopSuccess = this;
                                        panelQuitSceneButtonSuccess();
                                    }

                                    // Clears the failure count and deletes the link rows of the
                                    // current scene button's group, together with any non-zero
                                    // linked rule, in the same way as for the command button.
                                    private void panelQuitSceneButtonSuccess() {
                                        panelJoinQuitRoomFailTimes = 0;
                                        List<DeviceIfttt> baseControlDeviceIftt = DataBaseUtil.getBaseControlDeviceIftttList();
                                        for (int j = 0; j < baseControlDeviceIftt.size(); j++) {
                                            if (baseControlDeviceIftt.get(j).getGpNo() == sceneButtons.get(currentPanelButtonNum).getGpNo()) {
                                                LogUtils.d("Jas", currentPanelButtonNum + " 删除灯和ifttt的关系 设备短地址：" + baseControlDeviceIftt.get(j).getDeviceShortId() + " 按键组：" + sceneButtons.get(currentPanelButtonNum).getGpNo());
                                                //删除按键组关系表中的关系
                                                DataBaseUtil.deleteBaseControlDeviceIfttt((baseControlDeviceIftt.get(j)));
                                                //删除ifttt表中对应的值
                                                if (baseControlDeviceIftt.get(j).getRuleInstID() != 0) {
                                                    DataBaseUtil.deleteIftttByRuleInstId(baseControlDeviceIftt.get(j).getRuleInstID());
                                                }
                                            }
                                        }

                                        currentPanelButtonNum++;
                                        // Unlike the command loop, this one walks every linked
                                        // scene button, pausing 320 ms and reloading the lights
                                        // before each send.
                                        if (currentPanelButtonNum < sceneButtons.size()) {
                                            try {
                                                Thread.sleep(320);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            finalNeedGroupOperationLight.clear();
                                            List<BaseControlDevice> bleLightTemp = AreaManager.getInstance().getCurrentRoom().REFRESH_DATA(true, (short) 0, (short) 0);//灯的信息
                                            for (int i = 0; i < bleLightTemp.size(); i++) {
                                                if (bleLightTemp.get(i) instanceof Light) {
                                                    finalNeedGroupOperationLight.add(bleLightTemp.get(i));
                                                }
                                            }
                                            // A connection lost between scene buttons ends the run
                                            // with 901, even though the earlier groups were
                                            // already quit and their rows deleted.
                                            if (DeviceManager.getInstance().getConnectDevice() == null) {
                                                if (getInstance().getCurrentTarget() != 24) {
                                                    BusinessManager.this.setCurrentTarget(-1);
                                                }
                                                endMeshHeadGroup.onFail(901, null, null);
                                            } else {
                                                if (getInstance().getCurrentTarget() != 24) {
                                                    Intent intent1 = new Intent("progress_detail");
                                                    String progressDetail1 = String.format(BLEApplication.getInstance().getString(R.string.step), (currentPanelButtonNum + 2), sceneButtons.size() + 1);
                                                    intent1.putExtra("key_progress_detail", progressDetail1);
                                                    BroadCastManager.getInstance().sendBroadCast(intent1);
                                                    LogUtils.d("Jas", "(step " + (currentPanelButtonNum + 2) + " of " + (sceneButtons.size() + 1) + ")");
                                                }
                                                // The next scene button is sent with the same
                                                // callback, so the loop runs through the callback
                                                // chain and does not return to this method.
                                                DeviceManager.getInstance().getConnectDevice().allGroupQuitGroup(finalNeedGroupOperationLight, AreaManager.getInstance().getCurrentRoom().getGpNo(), sceneButtons.get(currentPanelButtonNum).getGpNo(), sceneTopSuccess);
                                            }
                                        } else {
                                            //退出房间
                                            if (DeviceManager.getInstance().getConnectDevice() != null) {
                                                // After the last scene group the mesh is stopped and
                                                // QUIT_ROOM is called; its onSuccess gives the
                                                // caller 200.
                                                DeviceManager.getInstance().getConnectDevice().stopMesh();
                                            }
                                            panelJoinQuitRoomFailTimes = 0;
                                            device.QUIT_ROOM(new IMsgCallBack() {
                                                @Override
                                                public void onSuccess(int code, String msg, List<?> data) {
                                                    if (getInstance().getCurrentTarget() != 24) {
                                                        BusinessManager.this.setCurrentTarget(-1);
                                                    }
                                                    endMeshHeadGroup.onSuccess(200, null, null);
                                                }

                                                @Override
                                                public void onFail(int code, String msg, List<?> data) {

                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onFail(int code, String msg, List<?> data) {
                                        // Stores this callback before retrying, so
                                        // panelQuitSceneButtonSuccess can continue after a
                                        // fallback in which every light confirmed.
                                        sceneTopSuccess = this;
                                        panelJoinQuitRoomFailTimes++;
                                        // The same schedule as the other failures: two resends 320
                                        // ms apart, then the fallback on the third failure.
                                        if (panelJoinQuitRoomFailTimes < 3) {
                                            try {
                                                Thread.sleep(320);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            LogUtils.d("Jas", "面板退组重试" + panelJoinQuitRoomFailTimes + "次");

                                            if (DeviceManager.getInstance().getConnectDevice() == null) {
                                                if (getInstance().getCurrentTarget() != 24) {
                                                    BusinessManager.this.setCurrentTarget(-1);
                                                }
                                                endMeshHeadGroup.onFail(901, null, null);
                                            } else {
                                                DeviceManager.getInstance().getConnectDevice().allGroupQuitGroup(finalNeedGroupOperationLight, AreaManager.getInstance().getCurrentRoom().getGpNo(), sceneButtons.get(currentPanelButtonNum).getGpNo(), this);
                                            }
                                        } else if (panelJoinQuitRoomFailTimes == 3) {
                                            // The fallback uses sendDelGroup on each light with
                                            // the current scene button's group and the same size
                                            // limit of one to single_retry_num_retry, default 5.
                                            if (finalNeedGroupOperationLight.size() > 0 && finalNeedGroupOperationLight.size() <= ((int) SPUtils.get("single_retry_num_retry", 5))) {
                                                singleRetryDeviceNum = 0;
                                                singleRetrySuccessList.clear();
                                                LogUtils.d("Jas", "单播重试：" + finalNeedGroupOperationLight.get(singleRetryDeviceNum).getMac());
                                                finalNeedGroupOperationLight.get(singleRetryDeviceNum).sendDelGroup(sceneButtons.get(currentPanelButtonNum).getGpNo(), new IMsgCallBack() {
                                                    @Override
                                                    public void onSuccess(int code, String msg, List<?> data) {
                                                        // Records the confirming light by the current index
                                                        // before moving on.
                                                        singleRetrySuccessList.add(finalNeedGroupOperationLight.get(singleRetryDeviceNum));
                                                        singleNext(msg);
                                                    }

                                                    // Same chain as in the join: send to the next light,
                                                    // or, after the last one, drop the confirmed lights
                                                    // by MAC and decide the outcome.
                                                    private void singleNext(String msg) {
                                                        singleRetryDeviceNum++;
                                                        if (singleRetryDeviceNum < finalNeedGroupOperationLight.size()) {
                                                            LogUtils.d("Jas", "单播重试：" + finalNeedGroupOperationLight.get(singleRetryDeviceNum).getMac());
                                                            finalNeedGroupOperationLight.get(singleRetryDeviceNum).sendDelGroup(sceneButtons.get(currentPanelButtonNum).getGpNo(), this);
                                                        } else {
                                                            // The i-- after each removal keeps the scan from
                                                            // skipping the element that moves into the freed
                                                            // slot.
                                                            for (int i = 0; i < finalNeedGroupOperationLight.size(); i++) {
                                                                for (int j = 0; j < singleRetrySuccessList.size(); j++) {
                                                                    if (singleRetrySuccessList.get(j).getMac().equalsIgnoreCase(finalNeedGroupOperationLight.get(i).getMac())) {
                                                                        LogUtils.d("Jas", "设备单播重试成功：" + finalNeedGroupOperationLight.get(i).getMac());
                                                                        finalNeedGroupOperationLight.remove(i);
                                                                        i--;
                                                                        break;
                                                                    }
                                                                }
                                                            }
                                                            // If every light confirmed, the scene button counts
                                                            // as done and the loop continues with its row
                                                            // deletion.
                                                            if (finalNeedGroupOperationLight.size() == 0) {
                                                                panelQuitSceneButtonSuccess();
                                                            } else {
                                                                // The remaining lights are returned with 901 and the
                                                                // last message, or the run ends with 903 when the
                                                                // connection is gone.
                                                                panelJoinQuitRoomFailTimes = 0;
                                                                if (DeviceManager.getInstance().getConnectDevice() == null) {
                                                                    if (getInstance().getCurrentTarget() != 24) {
                                                                        BusinessManager.this.setCurrentTarget(-1);
                                                                    }
                                                                    endMeshHeadGroup.onFail(903, null, null);
                                                                } else {
                                                                    DeviceManager.getInstance().setNoResDevices(finalNeedGroupOperationLight);
                                                                    if (getInstance().getCurrentTarget() != 24) {
                                                                        BusinessManager.this.setCurrentTarget(-1);
                                                                    }
                                                                    endMeshHeadGroup.onFail(901, msg, finalNeedGroupOperationLight);
                                                                }
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    public void onFail(int code, String msg, List<?> data) {
                                                        // A single failed delete advances the chain; that
                                                        // light stays in the list that is reported.
                                                        singleNext(msg);
                                                    }
                                                });
                                            } else {
                                                // When the list is empty or over the limit there is
                                                // no fallback, and the last failure code is returned
                                                // with the full light list.
                                                panelJoinQuitRoomFailTimes = 0;
                                                if (DeviceManager.getInstance().getConnectDevice() == null) {
                                                    if (getInstance().getCurrentTarget() != 24) {
                                                        BusinessManager.this.setCurrentTarget(-1);
                                                    }
                                                    endMeshHeadGroup.onFail(901, null, null);
                                                } else {
                                                    DeviceManager.getInstance().setNoResDevices(finalNeedGroupOperationLight);
                                                    if (getInstance().getCurrentTarget() != 24) {
                                                        BusinessManager.this.setCurrentTarget(-1);
                                                    }
                                                    endMeshHeadGroup.onFail(code, msg, finalNeedGroupOperationLight);
                                                }
                                            }
                                        } else {
                                            // Counts beyond 3 report failure at once.
                                            panelJoinQuitRoomFailTimes = 0;
                                            if (DeviceManager.getInstance().getConnectDevice() == null) {
                                                if (getInstance().getCurrentTarget() != 24) {
                                                    BusinessManager.this.setCurrentTarget(-1);
                                                }
                                                endMeshHeadGroup.onFail(901, null, null);
                                            } else {
                                                DeviceManager.getInstance().setNoResDevices(finalNeedGroupOperationLight);
                                                if (getInstance().getCurrentTarget() != 24) {
                                                    BusinessManager.this.setCurrentTarget(-1);
                                                }
                                                endMeshHeadGroup.onFail(code, msg, finalNeedGroupOperationLight);
                                            }
                                        }
                                    }
                                });
                            } else {
                                //退出房间
                                if (DeviceManager.getInstance().getConnectDevice() != null) {
                                    // No scene groups to quit, so the mesh is stopped and the
                                    // device leaves the room directly.
                                    DeviceManager.getInstance().getConnectDevice().stopMesh();
                                }
                                LogUtils.d("Jas", "没有需要退出的场景按键组");
                                device.QUIT_ROOM(new IMsgCallBack() {
                                    @Override
                                    public void onSuccess(int code, String msg, List<?> data) {
                                        if (getInstance().getCurrentTarget() != 24) {
                                            BusinessManager.this.setCurrentTarget(-1);
                                        }
                                        // The quit has finished without any scene-group work, and
                                        // the caller gets 200.
                                        endMeshHeadGroup.onSuccess(200, null, null);
                                    }

                                    @Override
                                    public void onFail(int code, String msg, List<?> data) {

                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onFail(int code, String msg, List<?> data) {
                        // Stores this callback so that the command-button loop can reuse it after
                        // a fallback.
                        topSuccess = this;
                        panelJoinQuitRoomFailTimes++;
                        // Two resends of the command button's quit-group, each after a 320 ms
                        // pause, precede the fallback.
                        if (panelJoinQuitRoomFailTimes < 3) {
                            try {
                                Thread.sleep(320);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            LogUtils.d("Jas", "面板退组重试" + panelJoinQuitRoomFailTimes + "次");

                            if (DeviceManager.getInstance().getConnectDevice() == null) {
                                if (getInstance().getCurrentTarget() != 24) {
                                    BusinessManager.this.setCurrentTarget(-1);
                                }
                                endMeshHeadGroup.onFail(901, null, null);
                            } else {
                                // The resend passes this callback so the next result returns here
                                // with the failure count kept.
                                DeviceManager.getInstance().getConnectDevice().allGroupQuitGroup(finalNeedGroupOperationLight, AreaManager.getInstance().getCurrentRoom().getGpNo(), panel.getCommandButtons().get(currentPanelButtonNum).getGpNo(), this);
                            }
                        } else if (panelJoinQuitRoomFailTimes == 3) {
                            // Per-light sendDelGroup for the command button's group, used when the
                            // list holds between one and the stored limit of lights.
                            if (finalNeedGroupOperationLight.size() > 0 && finalNeedGroupOperationLight.size() <= ((int) SPUtils.get("single_retry_num_retry", 5))) {
                                singleRetryDeviceNum = 0;
                                singleRetrySuccessList.clear();
                                LogUtils.d("Jas", "单播重试：" + finalNeedGroupOperationLight.get(singleRetryDeviceNum).getMac());
                                finalNeedGroupOperationLight.get(singleRetryDeviceNum).sendDelGroup(panel.getCommandButtons().get(currentPanelButtonNum).getGpNo(), new IMsgCallBack() {
                                    @Override
                                    public void onSuccess(int code, String msg, List<?> data) {
                                        // Records the confirming light before the index moves.
                                        singleRetrySuccessList.add(finalNeedGroupOperationLight.get(singleRetryDeviceNum));
                                        singleNext(msg);
                                    }

                                    // Walks the lights one by one and then removes the confirmed
                                    // ones, matched by MAC without regard to case.
                                    private void singleNext(String msg) {
                                        singleRetryDeviceNum++;
                                        if (singleRetryDeviceNum < finalNeedGroupOperationLight.size()) {
                                            LogUtils.d("Jas", "单播重试：" + finalNeedGroupOperationLight.get(singleRetryDeviceNum).getMac());
                                            finalNeedGroupOperationLight.get(singleRetryDeviceNum).sendDelGroup(panel.getCommandButtons().get(currentPanelButtonNum).getGpNo(), this);
                                        } else {
                                            // Example: with [A, B] and both confirmed, A is
                                            // removed, i drops back so that B, now at index 0, is
                                            // checked and removed, leaving an empty list.
                                            for (int i = 0; i < finalNeedGroupOperationLight.size(); i++) {
                                                for (int j = 0; j < singleRetrySuccessList.size(); j++) {
                                                    if (singleRetrySuccessList.get(j).getMac().equalsIgnoreCase(finalNeedGroupOperationLight.get(i).getMac())) {
                                                        LogUtils.d("Jas", "设备单播重试成功：" + finalNeedGroupOperationLight.get(i).getMac());
                                                        finalNeedGroupOperationLight.remove(i);
                                                        i--;
                                                        break;
                                                    }
                                                }
                                            }
                                            // All lights confirmed, so the command group counts as
                                            // quit, and panelQuitGroupSuccess deletes its rows and
                                            // moves on to the scene buttons.
                                            if (finalNeedGroupOperationLight.size() == 0) {
                                                panelQuitGroupSuccess();
                                            } else {
                                                // Lights that stayed silent are logged by count,
                                                // then reported with 901, or the run ends with 903
                                                // when the connection is gone.
                                                LogUtils.d("Jas", "失败设备个数: " + finalNeedGroupOperationLight.size());
                                                panelJoinQuitRoomFailTimes = 0;
                                                if (DeviceManager.getInstance().getConnectDevice() == null) {
                                                    if (getInstance().getCurrentTarget() != 24) {
                                                        BusinessManager.this.setCurrentTarget(-1);
                                                    }
                                                    endMeshHeadGroup.onFail(903, null, null);
                                                } else {
                                                    DeviceManager.getInstance().setNoResDevices(finalNeedGroupOperationLight);
                                                    if (getInstance().getCurrentTarget() != 24) {
                                                        BusinessManager.this.setCurrentTarget(-1);
                                                    }
                                                    endMeshHeadGroup.onFail(901, msg, finalNeedGroupOperationLight);
                                                }
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFail(int code, String msg, List<?> data) {
                                        // A failed single delete still moves the chain on; the
                                        // light remains in the reported list.
                                        singleNext(msg);
                                    }
                                });
                            } else {
                                // No fallback was possible, so the broadcast's failure code and
                                // the full list go to the caller.
                                panelJoinQuitRoomFailTimes = 0;
                                if (DeviceManager.getInstance().getConnectDevice() == null) {
                                    if (getInstance().getCurrentTarget() != 24) {
                                        BusinessManager.this.setCurrentTarget(-1);
                                    }
                                    endMeshHeadGroup.onFail(901, null, null);
                                } else {
                                    DeviceManager.getInstance().setNoResDevices(finalNeedGroupOperationLight);
                                    if (getInstance().getCurrentTarget() != 24) {
                                        BusinessManager.this.setCurrentTarget(-1);
                                    }
                                    endMeshHeadGroup.onFail(code, msg, finalNeedGroupOperationLight);
                                }
                            }
                        } else {
                            // Counts beyond 3 report failure directly, with 901 when the
                            // connection is gone.
                            panelJoinQuitRoomFailTimes = 0;
                            if (DeviceManager.getInstance().getConnectDevice() == null) {
                                if (getInstance().getCurrentTarget() != 24) {
                                    BusinessManager.this.setCurrentTarget(-1);
                                }
                                endMeshHeadGroup.onFail(901, null, null);
                            } else {
                                DeviceManager.getInstance().setNoResDevices(finalNeedGroupOperationLight);
                                if (getInstance().getCurrentTarget() != 24) {
                                    BusinessManager.this.setCurrentTarget(-1);
                                }
                                endMeshHeadGroup.onFail(code, msg, finalNeedGroupOperationLight);
                            }
                        }
                    }
                });
            }
        } else {
            // Without lights there are no group sends, link rows or progress broadcasts; only
            // JOIN_ROOM or QUIT_ROOM runs, and its onSuccess gives the caller 200.
            if (isJoin) {
                device.JOIN_ROOM(new IMsgCallBack() {
                    @Override
                    public void onSuccess(int code, String msg, List<?> data) {
                        if (getInstance().getCurrentTarget() != 24) {
                            BusinessManager.this.setCurrentTarget(-1);
                        }
                        endMeshHeadGroup.onSuccess(200, null, null);
                    }

                    @Override
                    public void onFail(int code, String msg, List<?> data) {

                    }
                });
            } else {
                // The quit without lights leaves any existing link rows of the panel's buttons in
                // the database, because the row deletions happen only in the group-send callbacks.
                device.QUIT_ROOM(new IMsgCallBack() {
                    @Override
                    public void onSuccess(int code, String msg, List<?> data) {
                        if (getInstance().getCurrentTarget() != 24) {
                            BusinessManager.this.setCurrentTarget(-1);
                        }
                        endMeshHeadGroup.onSuccess(200, null, null);
                    }

                    @Override
                    public void onFail(int code, String msg, List<?> data) {

                    }
                });
            }
        }
    }
}
