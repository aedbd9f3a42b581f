package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Another player standing on the map (packet 551), examined with 打量. sex picks one of the head's
 * two images.
 */
public class MapMember extends MapEntity {
    public int sex;
    public int typeId;
    public int level;
    public int status;
    public int group;
    public int rank;

    public MapMember(String name, int sex, Image image, int typeId, int level, int status, int group, int rank) {
        super(name, image);
        this.sex = sex;
        this.typeId = typeId;
        this.level = level;
        this.status = status;
        this.group = group;
        this.rank = rank;
        this.color = sex == 0 ? 0x70A0F0 : 0xF090C0;
    }
}
