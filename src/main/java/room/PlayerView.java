/*
 * Draws one player's seat inside a ChessBoard: a seat frame image, a mobile icon, a raised-hand
 * icon and a red border for the local player, plus a yellow border when the widget is current. The
 * images are static, loaded once by the first view constructed and shared by every view. Each view
 * only chooses among them by its seat number and the bound PlayerInfo. Nothing is drawn while
 * player is null.
 */
package room;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import gui.Widget;

public class PlayerView extends Widget {

    private static Image[] frameImages = null;
    private static Image handImage = null;
    private static Image mobileImage = null;
    protected int seatIndex = 0;
    /**
     * Assigned outside this class; paint reads status, frame, clientType, seated and self from it.
     */
    protected PlayerInfo player = null;

    /**
     * 构造方法。
     */
    public PlayerView(int seatIndex) {
        setSeat(seatIndex);
    }

    /**
     * 绑定座位号并加载图片。
     */
    private void setSeat(int seat) {
        this.seatIndex = seat;
        loadImages();
    }

    /**
     * 设置控件边界。
     */
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
    }

    /**
     * 加载座位绘制所需的图片资源，加载失败时抛出 OutOfMemoryError。
     */
    private void loadImages() throws OutOfMemoryError {
        try {
            // The null check means only the first constructed view loads; the array is created
            // before the loads, so a failure partway leaves it non-null and later views do not
            // retry.
            if (frameImages == null) {
                frameImages = new Image[4];
                // Slots 0 and 1 serve seats 0 and 1 on even frames, and slots 2 and 3 the same
                // seats on odd frames, matching the index paint computes.
                frameImages[0] = Image.createImage("/player0_0.png");
                frameImages[2] = Image.createImage("/player1_0.png");
                frameImages[1] = Image.createImage("/player0_1.png");
                frameImages[3] = Image.createImage("/player1_1.png");
                handImage = Image.createImage("/hand.png");
                mobileImage = Image.createImage("/mobile.png");
            }
        } catch (Exception e) {
            throw new OutOfMemoryError();
        }
    }

    /**
     * 返回所在的棋盘容器。
     */
    public ChessBoard getTable() {
        return (ChessBoard) container;
    }

    /**
     * 绘制当前内容到屏幕。
     */
    public void paint(Graphics graphics) {
        if (player != null) {
            if (player.status == 66) {
                return;
            }
            // For seat 1 and frame 3 the index is 1 + 2 = 3; seatIndex must be 0 or 1 to stay
            // within the four slots.
            int frameIndex = player.frame % 2 == 0 ? seatIndex : seatIndex + 2;
            if (frameImages != null && frameImages[frameIndex] != null) {
                graphics.drawImage(frameImages[frameIndex], bounds.x, bounds.y, Graphics.LEFT | Graphics.TOP);
            }
            if (player.clientType == 11 && mobileImage != null) {
                graphics.drawImage(mobileImage, bounds.x + bounds.width, bounds.y, Graphics.RIGHT | Graphics.TOP);
            }
            // The hand icon shows for seated players except while the board's state is 2.
            if (player.seated && ((ChessBoard) container).state != 2) {
                graphics.drawImage(handImage, bounds.x, bounds.y, Graphics.LEFT | Graphics.TOP);
            }
            if (player.self) {
                // drawRect covers width + 1 pixels, so with width 40 the outer rect spans x to
                // x+39 and the inner one x+1 to x+38, a two-pixel border inside the bounds.
                graphics.setColor(0xff, 0, 0);
                graphics.drawRect(bounds.x + 1, bounds.y + 1, bounds.width - 3, bounds.height - 3);
                graphics.setColor(0x80, 0, 0);
                graphics.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
            }
        }
    }

    protected void paintExtra(Graphics graphics) {
        // Uses the same two-pixel inset layout as the self border, but in yellow.
        if (isCurrent()) {
            graphics.setColor(0xffff00);
            graphics.drawRect(bounds.x + 1, bounds.y + 1, bounds.width - 3, bounds.height - 3);
            graphics.setColor(0xffff80);
            graphics.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
        }
    }
}
