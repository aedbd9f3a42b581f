package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The sign shown while a head-to-head battle waits for the opponent: it drifts by stepX, stepY
 * pixels a frame and bounces off the screen edges until the start message removes it.
 */
public final class PendingBattle extends Sprite {
    public int stepX;
    public int stepY;
    private Image image;

    public PendingBattle() {
        super(8, 8);
        image = ImageLoader.loadImageCached("/fight/sign.png");
        if (image != null) {
            width = image.getWidth();
            height = image.getHeight();
        }
    }

    public void render(Graphics g) {
        x += stepX;
        y += stepY;
        if (x < 0 || x + width > Commands.screenWidth) {
            stepX = -stepX;
            x = Math.max(0, Math.min(x, Commands.screenWidth - width));
        }
        if (y < 0 || y + height > Commands.screenHeight) {
            stepY = -stepY;
            y = Math.max(0, Math.min(y, Commands.screenHeight - height));
        }
        g.setClip(0, 0, Commands.screenWidth, Commands.screenHeight);
        if (image != null) {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(Draw.HIGHLIGHT);
            g.fillRect(x, y, width, height);
        }
    }
}
