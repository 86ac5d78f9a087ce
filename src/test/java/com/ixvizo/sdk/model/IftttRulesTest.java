/*
 * Checks the byte layout saveToByteMsg writes for each rule type and that a rule pushes its values
 * onto a matching device. The rule helper fills the header fields every test shares, so each test
 * asserts header and type bytes at fixed offsets. updateActionsAndTriggers copies values to the
 * device whose short id matches, and updateMainInfoOfActionAndTriggers fills a TriggerActionIfttt;
 * a rule set only through setMsg is read back from its bytes.
 */
package com.ixvizo.sdk.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixvizo.sdk.application.BLEApplication;
import com.ixvizo.sdk.device.BaseControlDevice;
import com.ixvizo.sdk.device.LightCTControlBox;
import com.ixvizo.sdk.device.LightCurtainMotorShutter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = BLEApplication.class)
public class IftttRulesTest {

    /**
     * The sensor count is the number of groups given; with none the group array is set to null
     * rather than to an empty array.
     */
    private static <T extends Ifttt> T rule(T rule, int... sensorGroups) {
        rule.setRuleInstID(0x01020304);
        rule.setRuleTmp1ID(0x11);
        rule.setRuleAttr(2);
        rule.setDoId(3);
        rule.setGroupNo(0x1234);
        rule.setMsgId(0x0313);
        rule.setDelayTime(30);
        rule.setSensorNum(sensorGroups.length);
        rule.setSensorGpNos(sensorGroups.length == 0 ? null : sensorGroups);
        return rule;
    }

    @Test
    public void motionRuleEncodesAndParsesBack() {
        IftttMotion motion = rule(new IftttMotion(), 0x0A0B, 0x0C0D);
        motion.setBright(80);
        motion.setCct(4000);
        motion.setNoBodyDim(10);
        motion.setNoBodyCct(3000);
        motion.setNoBodyOffDelayTime(60);
        // getMsg is read only after saveToByteMsg has built the bytes.
        motion.saveToByteMsg();
        byte[] msg = motion.getMsg();
        assertEquals(30, msg.length);
        // Byte 0 is 1, bytes 1 to 4 rule 0x01020304, bytes 5 to 6 template 0x0011, byte 7 attr 2,
        // byte 8 do id 3, bytes 9 to 10 group 0x1234 and bytes 11 to 12 message 0x0313; bytes 13
        // to 16 are not checked.
        assertArrayEquals(new byte[]{1, 1, 2, 3, 4, 0, 0x11, 2, 3, 0x12, 0x34, 0x03, 0x13},
                Arrays.copyOf(msg, 13));
        // Count 2, groups 0x0A0B and 0x0C0D, delay 30, brightness 80, CCT 0x0FA0 = 4000, no-body
        // dim 10, no-body CCT 0x0BB8 = 3000 and off delay 60 fill bytes 17 to 29, making 30 in
        // all.
        assertArrayEquals(new byte[]{2, 0x0A, 0x0B, 0x0C, 0x0D, 30, 80, 0x0F, (byte) 0xA0, 10, 0x0B, (byte) 0xB8, 60},
                Arrays.copyOfRange(msg, 17, 30));

        LightCTControlBox light = new LightCTControlBox();
        light.setShortID((short) 5);
        List<BaseControlDevice> devices = new ArrayList<>();
        devices.add(light);
        TriggerActionIfttt saved = new TriggerActionIfttt();
        // Short id 5 matches the light in the list, so the light takes the values.
        motion.updateActionsAndTriggers(saved, (short) 5, devices);
        motion.updateMainInfoOfActionAndTriggers(saved, new ArrayList<>(devices));
        assertEquals(80, light.getBright());
        assertEquals(4000, light.getCct());
        assertEquals(10, light.getNoBodyDim());
        assertEquals(3000, light.getNoBodyCct());
        assertEquals(0x11, saved.getRuleTmpId());
        assertEquals(2, saved.getRuleAttr());
        assertEquals(3, saved.getIftttDoId());
        assertEquals(60, saved.getNoBodyOffDelayTime());
    }

    @Test
    public void curtainRuleReadFromItsBytesKeepsNotInSceneMarker() {
        // No sensor groups, so the message is 26 bytes.
        IftttMotionCutrain sent = rule(new IftttMotionCutrain());
        // A run percent of 255 is the value the test name calls the not-in-scene marker.
        sent.setRunPercent(255);
        sent.setShutterAngel(45);
        sent.setNoBodyRunPercent(40);
        sent.setNoBodyShutterAngel(90);
        sent.saveToByteMsg();
        assertEquals(26, sent.getMsg().length);

        // a rule known only by its bytes (as read back from a device or the cloud)
        IftttMotionCutrain read = new IftttMotionCutrain();
        // Only the bytes are set here, so every value below must come from parsing them.
        read.setMsg(sent.getMsg());
        LightCurtainMotorShutter shutter = new LightCurtainMotorShutter();
        shutter.setShortID((short) 9);
        List<BaseControlDevice> devices = new ArrayList<>();
        devices.add(shutter);
        read.updateActionsAndTriggers(new TriggerActionIfttt(), (short) 9, devices);
        // The 255 read from the bytes leaves the shutter out of the scene, while the angle 45
        // still applies.
        assertFalse(shutter.isJoinScene());
        assertEquals(40, shutter.getNoBodyRunPercent());
        assertEquals(45, shutter.getAngel());
        assertEquals(90, shutter.getNoBodyShutterAngle());
    }

    @Test
    public void daylightAndPlainRulesPlaceFieldsAfterTheSensorGroups() {
        IftttDaylight daylight = rule(new IftttDaylight(), 0x0102, 0x0304, 0x0506);
        daylight.setSensorThreshold(500);
        daylight.setDaylightMode(2);
        daylight.saveToByteMsg();
        // Here the count 3 sits at byte 8, not 17 as in the motion message, followed by groups
        // 0x0102, 0x0304, 0x0506, threshold 0x01F4 = 500 and mode 0x0002.
        assertArrayEquals(new byte[]{3, 1, 2, 3, 4, 5, 6, 0x01, (byte) 0xF4, 0, 2},
                Arrays.copyOfRange(daylight.getMsg(), 8, 19));

        Ifttt plain = rule(new Ifttt());
        plain.setBright(70);
        plain.saveToByteMsg();
        // With no groups the plain rule is 20 bytes: count 0 at byte 17, delay 30 at 18 and
        // brightness 70 at 19.
        assertEquals(20, plain.getMsg().length);
        assertEquals(0, plain.getMsg()[17]);
        assertEquals(30, plain.getMsg()[18]);
        assertEquals(70, plain.getMsg()[19]);
        assertTrue(plain.getMsg()[0] == 1);
    }
}
