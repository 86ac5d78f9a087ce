package com.ixvizo.smarthome;

import android.app.Application;

import com.ixvizo.stubs.mesh.MeshAir;
import com.ixvizo.stubs.mesh.MeshNode;

import java.io.PrintStream;

/**
 * AppRunner's "sig" commands for the SIG mesh stand-in devices (switched on by the setting sig.nodes):
 * "sig nodes" prints each device's state, "sig bluetooth on|off" is the phone's Bluetooth switch.
 */
public class SigCommands {
    public static void run(Application app, String arg, PrintStream out) {
        String[] words = arg.trim().split("\\s+");
        if (words[0].equals("bluetooth") && words.length > 1) {
            MeshAir.setPhoneBluetooth(app, words[1].equals("on"));
        } else if (!words[0].equals("nodes")) {
            out.println("sig: unknown command " + arg);
            return;
        }
        for (MeshNode node : MeshAir.devices()) {
            out.println("sig node: " + node);
        }
    }
}
