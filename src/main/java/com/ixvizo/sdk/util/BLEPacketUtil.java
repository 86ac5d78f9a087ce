/*
 * Splits outgoing payloads into BLE frames of at most 20 bytes and rebuilds incoming frames into
 * one payload. The first byte of each frame carries a type in its top three bits (4 first, 5
 * middle, 6 last) and an index in the low five bits, which counts on from 0 after 31.
 * Reassembly state lives in one static PacketIndex, so frames from only one stream can be merged
 * at a time. A separate OTA scheme wraps 16-byte chunks with a two-byte little-endian index and a
 * CRC-16 trailer, and ends with an index-only packet.
 */
package com.ixvizo.sdk.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 数据包拆包组包类
 */
public class BLEPacketUtil {

    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private static PacketIndex packetIndex = new PacketIndex();

    /**
     * 用户数据拆包组包规则
     *
     * @param middleValue 源数据
     * @return 拆包后的数据集合
     */
    public static List<byte[]> unmountData(byte[] middleValue) {
        // Null or empty input yields null rather than an empty list.
        if (middleValue == null || middleValue.length == 0) {
            return null;
        }

        final int dataLen = middleValue.length;
        List<byte[]> packetList = new ArrayList<>();

        LogUtils.d("Jas", "包长: " + dataLen);
        // 计算包数
        int packetCount = dataLen > 17 ? (dataLen - 18) / 19 + 2 : 1;

        // Worked example for 40 bytes: (40-18)/19+2 = 3 frames. Frame one is header 0x80, a
        // two-byte total of 40+3+2 = 45, and 17 data bytes. Frame two is 0xA1 plus 19 bytes. Frame
        // three is 0xC2 plus the remaining 4 bytes. Payloads of 17 bytes or fewer fit one 20-byte
        // frame with header 0x00 and zero padding.
        LogUtils.d("Jas", "包数: " + packetCount);

        // 总长度
        short allDataLen = (short) (dataLen + packetCount + 2);

        // Tracks how many source bytes have been copied: 17 after the first frame and 19 more for
        // each middle frame. The last frame takes whatever remains, so its length is dataLen -
        // position + 1.
        int position = 0;
        for (int index = 0; index < packetCount; index++) {
            LogUtils.d("Jas", "unmountData: 第" + (index + 1) + "包");
            if (index == 0) {
                byte[] lenArray = ByteUtil.shortToByte(allDataLen);
                byte[] packetData = new byte[20];
                packetData[1] = lenArray[0];
                packetData[2] = lenArray[1];
                if (middleValue.length <= 17) {
                    packetData[0] = (byte) 0x00;
                    System.arraycopy(middleValue, position, packetData, 3, middleValue.length);
                } else {
                    packetData[0] = (byte) 0x80;
                    System.arraycopy(middleValue, position, packetData, 3, 17);
                }

                position += 17;
                packetList.add(packetData);
            } else if (index == packetCount - 1) {
                byte[] packetData = new byte[dataLen - position + 1];
                packetData[0] = (byte) (0x80 | (0x40 + (index & 0x1F)));
                System.arraycopy(middleValue, position, packetData, 1, packetData.length - 1);
                packetList.add(packetData);
            } else {
                byte[] packetData = new byte[20];
                packetData[0] = (byte) (0x80 | (0x20 + (index & 0x1F)));
                System.arraycopy(middleValue, position, packetData, 1, 19);
                position += 19;
                packetList.add(packetData);
            }
        }
        return packetList;
    }

    /**
     * 恢复经过拆包后的数据
     *
     * @param buffer 蓝牙收到的数据
     * @return 已经还原的数据
     */
    public static byte[] readData(byte[] buffer) {
        // Top bit clear means a single frame: the 3-byte header is dropped and the rest is
        // returned, including any zero padding. A first or middle frame is only stored and returns
        // null. A last frame returns the merged payload. Type 7 is returned unchanged.
        if (buffer == null || buffer.length == 0) {
            return null;
        }
        if ((buffer[0] & 0x80) == 0x80) {
            // Shifting by 5 keeps the top three bits; for example, 0xC2 gives 6 (last frame), with
            // index 2 in the low bits.
            int type = (buffer[0] & 0xFF) >> 5 & 0xFF;
            // 第一包
            if (type == 4) {
                // A first frame must hold its full 17 data bytes after the 3-byte length field,
                // which is skipped. Shorter frames are dropped.
                if (buffer.length < 3 + 17) {
                    return null;
                }
                packetIndex.reset();
                byte[] singlePacket = new byte[17];
                System.arraycopy(buffer, 3, singlePacket, 0, 17);
                packetIndex.put(singlePacket);
                return null;
            }
            // 中间包
            else if (type == 5) {
                // Middle frames must carry a full 19 bytes; their queue slot is taken from the low
                // five bits of the header.
                if (buffer.length < 1 + 19) {
                    return null;
                }
                packetIndex.index = (buffer[0] & 0x1F);
                byte[] singlePacket = new byte[19];
                System.arraycopy(buffer, 1, singlePacket, 0, 19);
                packetIndex.put(singlePacket);
                return null;
            }
            // 尾包
            else if (type == 6) {
                // The last frame may be short, so its data is whatever follows the header. Setting
                // finish lets mergePacket proceed.
                packetIndex.index = (buffer[0] & 0x1F);
                packetIndex.finish = true;
                byte[] singlePacket = new byte[buffer.length - 1];
                System.arraycopy(buffer, 1, singlePacket, 0, singlePacket.length);
                packetIndex.put(singlePacket);
                // 组包完毕返回数据
                return packetIndex.mergePacket();
            }
            return buffer;
        } else {
            if (buffer.length < 3) {
                return null;
            }
            byte[] value = new byte[buffer.length - 3];
            System.arraycopy(buffer, 3, value, 0, buffer.length - 3);
            return value;
        }
    }

    /**
     * OTA的拆包规则
     *
     * @param data 源数据
     * @return 拆包后的数据集合
     */
    public static List<byte[]> unmountOTAData(byte[] data) {
        List<byte[]> tempList = new ArrayList<>();

        // 总数据包长
        int size = data.length;

        // 总包数
        int pkgCount = 0;
        // Worked example for 40 bytes: 40 % 16 != 0, so 40/16+1 = 3 data packets of 16, 16 and 8
        // bytes, plus the 4-byte closing packet. Empty input gives an empty list, with no closing
        // packet.
        if (size % 16 == 0) {
            pkgCount = size / 16;
        } else {
            pkgCount = (int) Math.floor((size / 16 + 1));
        }

        // 数据标识
        int index = 0;

        // 所有字节
        for (int i = 0; i < pkgCount; i++) {

            // 每包需要拷贝N个字节
            int length = 16;

            // 若总数链长大于16,
            if (size > 16) {
                // 若是最后一包
                if (i + 1 == pkgCount) {
                    // The last chunk takes the remainder; for 40 bytes, i = 2 gives 40-32 = 8.
                    length = size - i * 16;
                }
            } else {
                // Input of 16 bytes or fewer makes one packet holding all of it.
                length = size;
            }

            // 单包数链/单包交易
            byte[] pkg = new byte[length + 4];

            // 拷贝数链片段至单包交易
            System.arraycopy(data, i * 16, pkg, 2, length);

            // 组上数据标识
            fillIndex(pkg, index++);

            // 组上Crc字段
            int crc = crc16(pkg);
            // Each packet is laid out as [index low, index high, data…, crc low, crc high], with
            // the two extra header and trailer bytes per side making length + 4.
            fillCrc(pkg, crc);

            // 添加引用
            tempList.add(pkg);

            // 若是最后一包
            if (i == pkgCount - 1) {

                // The closing packet carries only the next index and the CRC of those two bytes.
                // It marks the end of the data.
                byte[] fixPkg = new byte[4];

                // 组上数据标识
                fillIndex(fixPkg, index);

                // 组上Crc字段
                crc = crc16(fixPkg);
                fillCrc(fixPkg, crc);

                // 添加引用
                tempList.add(fixPkg);
            }
        }
        return tempList;
    }

    /**
     * 组上数据包标识
     *
     * @param data  数据包
     * @param index 数据标识
     */
    public static void fillIndex(byte[] data, int index) {
        // Stores the index little-endian in the first two bytes; values above 65535 keep only
        // their low 16 bits.
        data[0] = (byte) (index & 0xff);
        data[1] = (byte) ((index >> 8) & 0xff);
    }

    /**
     * 计算Crc校验位
     *
     * @param buf 数据包
     * @return 被计算的Crc校验位
     */
    public static int crc16(byte[] buf) {
        // CRC寄存器
        int crc;

        // 多项式校验值
        int ployValue;

        // Initial value 0xFFFF with reflected polynomial 0xA001 and no final XOR, bit by bit,
        // least significant bit first. These are the CRC-16/MODBUS parameters.
        crc = 0x0000ffff;
        ployValue = 0x0000a001;

        int i, j, c, bit;

        // The last two bytes are left out because they are the slot fillCrc writes into, so the
        // CRC covers index and data only.
        int length = buf.length - 2;
        for (i = 0; i < length; i++) {
            c = (int) buf[i];
            for (j = 0; j < 8; j++) {
                bit = crc ^ c;
                crc = crc >> 1;
                if ((bit & 0x01) == 1) {
                    crc ^= ployValue;
                }
                c = c >> 1;
            }
        }
        return crc;
    }

    /**
     * 填充Crc校验位
     *
     * @param data 数据包
     * @param crc  crc校验位
     */
    public static void fillCrc(byte[] data, int crc) {
        // 计算数组长度
        int length = data.length;
        // 组上crc数据
        data[length - 2] = (byte) (crc & 0xff);
        // Writes the CRC little-endian into the last two bytes, matching the range crc16 left out.
        data[length - 1] = (byte) ((crc >> 8) & 0xff);
    }

    /**
     * Shared reassembly buffer. The index field is set by readData before each put and names the
     * slot for the next frame.
     */
    private static class PacketIndex {
        int totalLen;
        int index;
        boolean finish;

        /**
         * Sorted by index, so merged bytes follow frame order, not arrival order.
         */
        SortedMap<Integer, byte[]> queue = new TreeMap<>();

        /**
         * 合并数据
         *
         * @return 合并后的数据, 未收完时为null
         */
        private byte[] mergePacket() {
            // Returns null until the last frame has arrived and at least one byte has been stored.
            // The queue is emptied only after a successful merge.
            if (totalLen == 0 || !finish) {
                return null;
            }

            //合并数据
            byte[] sourceData = new byte[totalLen];
            int pos = 0;

            for (Map.Entry<Integer, byte[]> entry : queue.entrySet()) {
                byte[] value = entry.getValue();
                if (value == null) {
                    return null;
                }
                int len = value.length;
                System.arraycopy(value, 0, sourceData, pos, value.length);
                pos += len;
            }
            //置空
            reset();

            return sourceData;
        }

        /**
         * 放入队列
         *
         * @param value 单包数据
         */
        private void put(byte[] value) {
            // A slot that is already filled keeps its first value; the duplicate is ignored, and
            // its length is not added to totalLen.
            if (queue.containsKey(index) || value == null) {
                return;
            }
            queue.put(index, value);
            totalLen += value.length;
        }

        private void reset() {
            index = 0;
            totalLen = 0;
            finish = false;
            queue.clear();
        }
    }
}
