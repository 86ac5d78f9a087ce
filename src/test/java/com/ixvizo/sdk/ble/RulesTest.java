/*
 * Writes trigger-action rule 77 for button group 0x4001 to lights 5 and 6, then switches it off
 * and deletes it through the ButtonCanEnable. After sending, each node's rule table (rule id to
 * enabled flag) holds 77 as enabled and the database holds two device links. After
 * enablediaableItem(false), both nodes hold 77 as disabled. After deleteItem, both tables and the
 * links are empty.
 */
package com.ixvizo.sdk.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvizo.sdk.db.DataBaseUtil;
import com.ixvizo.sdk.manger.BusinessManager;
import com.ixvizo.sdk.model.ButtonCanEnable;
import com.ixvizo.sdk.model.Ifttt;
import com.ixvizo.sdk.model.TriggerActionIfttt;
import com.ixvizo.stubs.ble.MeshBridge;
import com.ixvizo.stubs.ble.MeshNode;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class RulesTest extends MeshTest {

    @Test
    public void rulesAreWrittenToEachLightSwitchedOffAndDeleted() throws Exception {
        // the lights joined the button's group when the panel came into their room
        MeshNode a = light(5).inGroups(0x4001);
        MeshNode b = light(6).inGroups(0x4001);
        bridge = MeshBridge.on(a, b, light(7));
        known(a, b);
        room(a, b);
        // the lights report in (rules go only to online lights)
        BusinessManager.getInstance().allDeviceNotify(new Result(), true);
        until(() -> device(5).isOnline() && device(6).isOnline());
        // The button, both Ifttt entries and the rule all carry instance id 77, which is the key
        // the nodes and the database are checked by.
        ButtonCanEnable button = new ButtonCanEnable();
        button.setGpNo(0x4001);
        button.setMsgType(0x0313);
        button.setContent(80);
        button.setRuleInstID(77);
        Ifttt first = new Ifttt();
        first.setRuleInstID(77);
        Ifttt second = new Ifttt();
        second.setRuleInstID(77);
        TriggerActionIfttt rule = new TriggerActionIfttt();
        // Each action device gets the rule, so two nodes and two database links are expected.
        rule.setActionDevices(Arrays.asList(device(5), device(6)));
        rule.setIfttts(Arrays.asList(first, second));
        rule.setButton(button);
        rule.setRuleTmpId(0x11);
        rule.setRuleAttr(2);

        Result set = new Result();
        BusinessManager.getInstance().sendIftttToDevice(rule, set);
        until(set::done);
        assertEquals(200, set.code());
        assertEquals(Collections.singletonMap(77, true), a.rules());
        assertEquals(Collections.singletonMap(77, true), b.rules());
        assertEquals(2, DataBaseUtil.getBaseControlDeviceIftttByRuleId(77).size());

        Result off = new Result();
        button.enablediaableItem(false, off);
        // The test waits on the nodes' flags and only then checks the callback code.
        until(() -> !a.rules().get(77) && !b.rules().get(77));
        assertEquals(200, off.code());

        Result deleted = new Result();
        button.deleteItem(deleted);
        until(deleted::done);
        assertEquals(200, deleted.code());
        assertTrue(a.rules().isEmpty() && b.rules().isEmpty());
        assertTrue(DataBaseUtil.getBaseControlDeviceIftttByRuleId(77).isEmpty());
    }
}
