/*
 * Plays game sounds through the Java ME media API. loadSounds reads a binary table into soundData,
 * which maps each sound index to either media bytes or a tone triple. playSound then builds a
 * Player from the bytes or plays the tone, while index 7 plays a bundled MIDI resource instead.
 * Only one player is tracked at a time, in currentPlayer and currentSound, and stop releases it
 * before another starts. Volume and the sound switch come from the low two bits of
 * MainCanvas.settings, and table sounds are only found after loadSounds has run.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class SoundPlayer implements javax.microedition.media.PlayerListener {
    
    /**
     * Shared instance registered as the listener on each player built from table data; its
     * playerUpdate ignores every event.
     */
    private static final SoundPlayer instance = new SoundPlayer();

    /** 音量等级 */
    public static final byte[] volumeLevels = { 100, 100, 100 };

    /**
     * One slot per sound index: a byte[] holds media bytes whose last byte indexes mimeSubtypes,
     * and a short[3] holds a tone's note, duration and volume.
     */
    public static Object[] soundData;

    /**
     * Picked by the trailing byte of a media entry, so a trailing 1 builds the content type
     * "audio/x-wav".
     */
    private static final String[] mimeSubtypes = {"midi", "x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb"};

    private static javax.microedition.media.Player currentPlayer;

    /**
     * -1 means no sound is tracked.
     */
    public static int currentSound = -1;

    /** 游戏音乐是否播放失败 */
    public static boolean playFailed;

    public final void playerUpdate(javax.microedition.media.Player player, String event, Object eventData) {
    }
    /**
     * 停止当前播放的声音
     */
    public static final void stop() {
        // Each release step has its own try, so a failure in stop still lets deallocate and close
        // run.
        if (currentSound >= 0 && currentPlayer != null) {
            try {
                currentPlayer.stop();
            } catch (Exception e) {
                // ignore
            }
            try {
                currentPlayer.deallocate();
            } catch (Exception e) {
                // ignore
            }
            try {
                currentPlayer.close();
            } catch (Exception e) {
                // ignore
            }
            currentPlayer = null;
        }
        // Reset even when no player exists, so the next playSound sees an idle state.
        currentSound = -1;
    }

    /**
     * 播放声音资源
     *
     * @param index 声音资源下标
     *
     */
    public static final void playSound(final int index) {
        // Index 7 skips the sound switch check and the table, reading the MIDI file from the jar
        // each time.
        if (index == 7) { // 播放资源文件 /11.mid
            if (currentPlayer != null) {
                stop();
            }
            try {
                javax.microedition.media.Player player = null;
                final InputStream is = SoundPlayer.class.getResourceAsStream("/11.mid");
                player = javax.microedition.media.Manager.createPlayer(is, "audio/midi");
                player.prefetch();
                final javax.microedition.media.control.VolumeControl volumeControl = (javax.microedition.media.control.VolumeControl) ((javax.microedition.media.Controllable) player).getControl("VolumeControl");
                if (volumeControl != null) {
                    // Low two bits 1 to 3 choose volumeLevels 0 to 2; for example settings & 3 ==
                    // 2 picks volumeLevels[1].
                    volumeControl.setLevel(volumeLevels[(MainCanvas.settings & 0x3) - 1]);
                }
                currentSound = index;
                player.start();
                currentPlayer = player;
                playFailed = false;
            } catch (Exception e) {
                // ignore
                playFailed = true;

                e.printStackTrace();

            }
        } else {
            // Zero in the low two bits means sound is off; nothing plays until the sound prompt
            // has been answered.
            if ((MainCanvas.settings & 0x3) == 0 || !MainCanvas.soundPromptAnswered) { // 声音开关关闭
                return;
            }
            try {
                if (soundData == null || index < 0 || index >= soundData.length || soundData[index] == null) {
                    // A missing entry at index 1 still stops whatever is playing.
                    if (index == 1 && currentSound >= 0) {
                        stop();
                    }
                    return;
                }
                // 下标 0-2 为循环播放的音乐，正在播放同一首时不重新开始
                if (currentSound >= 0 && currentPlayer != null) {
                    // Music 0 to 2 that is already STARTED keeps running; any other request stops
                    // the current player first.
                    if (!(currentSound != index || index < 0 || index > 2) && currentPlayer.getState() == javax.microedition.media.Player.STARTED) {
                        return;
                    }
                    stop();
                }
                if (soundData[index] instanceof byte[]) {
                    final byte[] data = (byte[]) soundData[index];
                    // 最后一个字节是 MIME 子类型的下标
                    final InputStream is = new ByteArrayInputStream(data, 0, data.length - 1);

                    javax.microedition.media.Player player = null;
                    try {
                        player = javax.microedition.media.Manager.createPlayer(is, "audio/" + mimeSubtypes[data[data.length - 1]]);
                        player.realize();
                        player.prefetch();
                        player.addPlayerListener(instance);
                        // -1 loops music 0 to 2 forever; other sounds play once.
                        player.setLoopCount(index >= 0 && index <= 2 ? -1 : 1);
                        final javax.microedition.media.control.VolumeControl volumeControl = (javax.microedition.media.control.VolumeControl) ((javax.microedition.media.Controllable) player)
                                .getControl("VolumeControl");
                        if (volumeControl != null) {
                            volumeControl.setLevel(volumeLevels[(MainCanvas.settings & 0x3) - 1]);
                        }
                        currentSound = index;
                        player.start();
                        currentPlayer = player;
                        playFailed = false;
                    } catch (final Exception e) {
                        // The partly built player is closed so it holds no media resources after
                        // the failure.
                        playFailed = true;
                        try {
                            if (player != null) {
                                player.close();
                            }
                        } catch (final Exception e2) {
                            // ignore
                        }
                    } finally {
                        try {
                            is.close();
                        } catch (final IOException e) {
                            // ignore
                        }
                    }
                } else {
                    // Tone entries go to Manager.playTone as note, duration in milliseconds and
                    // volume, without a tracked player.
                    final short[] tone = (short[]) soundData[index];
                    try {
                        javax.microedition.media.Manager.playTone(tone[0], tone[1], tone[2]);
                    } catch (final Exception e) {
                    }
                }
            } catch (final Exception e) {
                // ignore
            }
        }
    }
    
    /**
     * Reads a short record count, then per record a type byte, its payload, a short count of
     * target indices, each index byte, and one skipped short. An unknown type ends loading, and an
     * exception inside a record is swallowed.
     */
    public static final void loadSounds(final DataInputStream is) throws IOException {
        soundData = new Object[7];
        Object soundItem = null;
        for (int numSounds = is.readShort();
                numSounds-- > 0;) {
            int soundType;
            try {
                soundType = is.readByte();
                // 4: 媒体数据；5：tone
                switch (soundType) {
                    case 4: // 媒体数据，末尾多留一个字节存放 MIME 类型
                    {
                        final int soundLength = is.readShort();
                        // readFully fills soundLength + 1 bytes, so the stored length excludes the
                        // MIME byte that follows the media data.
                        soundItem = new byte[soundLength + 1];
                        is.readFully((byte[]) soundItem);
                        break;
                    }
                    case 5: // tone
                    {
                        // Tone payload is a byte note, a short duration and a byte volume, widened
                        // to shorts.
                        soundItem = new short[3];
                        ((short[]) soundItem)[0] = (short) is.readByte();
                        ((short[]) soundItem)[1] = is.readShort();
                        ((short[]) soundItem)[2] = (short) is.readByte();
                        break;
                    }
                    default: // unknown
                    {
                        return;
                    }
                }
                for (int i = is.readShort(); i-- > 0;) {
                    // The same item object is stored at every listed index, so one payload can
                    // serve several sounds.
                    soundData[is.readByte()] = soundItem;
                }
                // 跳过未使用的字段
                is.readShort();
            } catch (Exception e) {
            }

        }
    }
}
