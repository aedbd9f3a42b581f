package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Reads a scene file (/scene/sc<mapId>.dat, or the archive bytes of packet 701 field 80) into the
 * map info, the tile index and the map view. Big-endian, strings as DataInput UTF:
 *
 * <pre>
 * u8 sceneCount, then per scene: u16 sceneId, u32 length, and that many bytes:
 *   UTF name, u16 mapId, u8 mapType, s8 fleeTransfer, s8 defeatTransfer, u8 encounterSteps,
 *   u8 cols, u8 rows, u8 entryCol, u8 entryRow,
 *   cols*rows u8 terrain kinds (row by row), cols*rows u8 walk flags (0 free, 1 blocked),
 *   u8 npcCount, each: u16 id, UTF name, u8 col, u8 row, u8 head (255 none), u8 facing,
 *       u8 lineCount, UTF lines
 *   u8 triggerCount, each: u8 col, u8 row, u8 lineCount, UTF lines
 *   u8 monsterCount, each: u16 id, UTF name, u8 statCount, s16 stats,
 *       u8 actionCount, each: UTF name, u8 valueCount, s16 values
 *   u8 encounterCount, each: u8 terrain kind, u8 pairCount, each: u16 monster group, u8 weight
 * </pre>
 */
public class ArchiveLoader {

    /** Loads scene sceneId from data; false when the data holds no such scene or is broken. */
    public boolean load(int sceneId, byte[] data, ArchiveStore store, ArchiveIndex index, LoadingView view) {
        if (data == null || store == null || index == null || view == null) {
            return false;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int count = in.readUnsignedByte();
            for (int s = 0; s < count; s++) {
                int id = in.readUnsignedShort();
                int length = in.readInt();
                if (id != sceneId) {
                    in.skipBytes(length);
                    continue;
                }
                store.clear();
                index.clear();
                view.release();
                readScene(in, store, index, view);
                store.mapSubId = sceneId;
                Commands.encounterSteps = store.encounterSteps;
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void readScene(DataInputStream in, ArchiveStore store, ArchiveIndex index, LoadingView view)
            throws java.io.IOException {
        store.name = in.readUTF();
        store.mapId = in.readUnsignedShort();
        store.mapType = in.readUnsignedByte();
        store.fleeTransfer = in.readByte();
        store.defeatTransfer = in.readByte();
        store.encounterSteps = in.readUnsignedByte();
        int cols = in.readUnsignedByte();
        int rows = in.readUnsignedByte();
        store.entryCol = in.readUnsignedByte();
        store.entryRow = in.readUnsignedByte();

        int[][] cells = new int[rows][cols];
        int[][] flags = new int[rows][cols];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                cells[r][c] = in.readUnsignedByte();
            }
        }
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                flags[r][c] = in.readUnsignedByte();
            }
        }
        index.setGrid(cells, flags);
        view.terrain = index;
        Commands.progress = 60;

        int npcs = in.readUnsignedByte();
        for (int i = 0; i < npcs; i++) {
            int id = in.readUnsignedShort();
            String name = in.readUTF();
            int col = in.readUnsignedByte();
            int row = in.readUnsignedByte();
            int head = in.readUnsignedByte();
            int facing = in.readUnsignedByte();
            Npc npc = new Npc(id, name, headImage(head));
            npc.facing = facing;
            int lines = in.readUnsignedByte();
            for (int l = 0; l < lines; l++) {
                npc.addScript(in.readUTF());
            }
            view.objects.place(npc, col, row);
        }

        int triggers = in.readUnsignedByte();
        for (int i = 0; i < triggers; i++) {
            int col = in.readUnsignedByte();
            int row = in.readUnsignedByte();
            String[] lines = new String[in.readUnsignedByte()];
            for (int l = 0; l < lines.length; l++) {
                lines[l] = in.readUTF();
            }
            index.addTrigger(col, row, lines);
        }
        Commands.progress = 75;

        int monsters = in.readUnsignedByte();
        for (int i = 0; i < monsters; i++) {
            int id = in.readUnsignedShort();
            String name = in.readUTF();
            int[] stats = new int[in.readUnsignedByte()];
            for (int k = 0; k < stats.length; k++) {
                stats[k] = in.readShort();
            }
            Vector actions = new Vector();
            int actionCount = in.readUnsignedByte();
            for (int a = 0; a < actionCount; a++) {
                String actionName = in.readUTF();
                int[] values = new int[in.readUnsignedByte()];
                for (int k = 0; k < values.length; k++) {
                    values[k] = in.readShort();
                }
                actions.addElement(new Object[] { actionName, values });
            }
            store.addMonsterGroup(id, name, stats, actions);
        }

        int encounters = in.readUnsignedByte();
        for (int i = 0; i < encounters; i++) {
            int kind = in.readUnsignedByte();
            int[] pairs = new int[in.readUnsignedByte() * 2];
            for (int k = 0; k < pairs.length; k += 2) {
                pairs[k] = in.readUnsignedShort();
                pairs[k + 1] = in.readUnsignedByte();
            }
            store.setEncounters(kind, pairs);
        }
        Commands.progress = 85;
    }

    private Image headImage(int head) {
        Image[] heads = Resources.heroImages;
        if (head < 0 || head == 255 || heads == null || head >= heads.length) {
            return null;
        }
        return heads[head];
    }

    /** Puts the player on the tile and keeps the view on it. */
    public void placePlayer(PlayerData player, int col, int row, LoadingView view) {
        if (player == null || view == null) {
            return;
        }
        view.objects.remove(player);
        player.motion.stop();
        if (player.image == null) {
            player.image = headImage(player.tribe * 2 + player.sex);
        }
        view.objects.place(player, col, row);
        view.focus = player;
    }
}
