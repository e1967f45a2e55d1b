/*
 * Shows one of seven images, picked at random, with its matching text scrolling up in the band
 * below it on a 320x240 screen. loadResources must run before paint, because it picks themeIndex
 * and fills the image slots. paint draws the frame and stores where the text ended. handleKey
 * reads that value to decide whether to keep scrolling. releaseImages drops the images and rewinds
 * the scroll, and setHost must be called before handleKey.
 */
package ball;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ThemeScreen implements GameConstants {
    int themeIndex;
    Image[] images;
    String[] themeTexts;
    Random random;
    MainCanvas host;
    /**
     * Pixels the text has moved up: zero or negative, lowered by handleKey and reset to 0 by
     * releaseImages.
     */
    int scrollOffset;
    int textAreaY;
    /**
     * The y just below the last text line, as returned by drawWrappedText during the latest paint.
     */
    int textBottom;
    long startTime;
    long lastTick;
    static final int STATE_PAUSED = 4;
    static final int STATE_INIT = 0;
    static final int STATE_RUNNING = 1;
    static final int FLAG_OFF = 0;
    static final int LEFT_TOP_ANCHOR = Graphics.LEFT | Graphics.TOP;
    static final int CENTER_TOP_ANCHOR = Graphics.HCENTER | Graphics.TOP;

    public ThemeScreen() {
        images = new Image[7];
        themeTexts = new String[] {
                "中国国家馆展馆主题：显示城市发展中的中华智慧。外观以“东方之冠，鼎盛中华，天下粮仓，富庶百姓”的构思主题，表达中国文化的精神与气质，展馆示以“寻觅”为主线，带领参观者在发现并感悟城市发展中的中华智慧，回溯、探寻中国城市的底蕴和传统。随后引导参观者走向未来，感悟立足于中华价值观和发展观的未来城市发展之路。",
                "世博轴是中国2010年上海世博会主入口和主轴线，为半敞开式建筑，是世博会一轴四馆五大永久建筑之一，是一个多功能大型商业、交通综合体，充分展现了“绿色世博”与“科技世博”的特点。",
                "城市人馆主题：人的全面发展是城市可持续发展的前提。以人的需求与发展为主线，讲述城市中“人的故事”。让参观者了解城市人的不同需求，体验“人们留在城市，是为了更好地生活”。",
                "城市生命馆主题：城市如同一个生命活体，城市生命健康需要人类共同善待和呵护。馆内通过高科技的手法，表明城市具备生命的结构和灵魂。城市生生不息，维系于代谢循环，依赖于精神力量，人与城市间的不断调适维持着城市生命和谐。",
                "城市地球馆主题：人类、城市、地球是共\u8d0f、共生的关系。展馆内设置五个展区，分别讲述城市的发展与过度发展造成的生态问题，展现了人类对城市及环境问题的认知、觉醒与努力。参观者通过与展品的情感互动，可认识到城市既是问题的制造者，也是问题的解决者。",
                "城市足迹馆主题：展示世界城市从起源走向现代文明的历程中，人与城市与环境之间互动发展的历史足迹。融合了传统和现代的展示手段，以城市发展的时间顺序为主线，通过三个展厅，分层次地展现诞生与崛起的城市元素、人文与转型的城市哲理、创意与和谐的城市智慧。",
                "城市未来馆主题为：梦想引领人类城市的未来。馆内的展示以互动方式开始，邀请参观者畅想未来的城市，展示历史上人们对未来城市的梦想、设计与实践，表明未来城市建立在今日挑战的基础上，并且畅想未来城市的各种可能，阐述推动人类进步永恒不变的精神元素。" };
        random = new Random();
        scrollOffset = 0;
    }

    public void setHost(MainCanvas host) {
        this.host = host;
    }

    /**
     * Before the first paint, textBottom and textAreaY are both 0, so nothing scrolls. After that,
     * each call lifts the text 2 px until its bottom reaches textAreaY. Returns 12 when the host
     * reports key state 131136, otherwise -1.
     */
    public int handleKey() {
        if (textBottom - textAreaY > 0)
            scrollOffset -= 2;
        if (host.isKeyPressed(131136))
            return 12;
        return -1;
    }

    public void releaseImages() {
        scrollOffset = 0;
        for (int i = 0; i < images.length; ++i)
            images[i] = null;
        // Runs after every slot is nulled so the dropped images can actually be collected.
        System.gc();
    }

    public void loadResources() {
        // nextInt() may be negative, so abs of the remainder keeps themeIndex in 0..6, which
        // indexes both images and themeTexts.
        themeIndex = Math.abs(random.nextInt() % 7);
        startTime = System.currentTimeMillis();
        System.gc();
        // Only empty slots are loaded, so calling this again without releaseImages reuses the
        // images already held.
        for (int i = 0; i < images.length; ++i) {
            if (images[i] == null)
                images[i] = GameUtils.loadImage("ball_" + i + ".png");
        }
    }

    public void paint(Graphics g) {

        final int IMAGE_X = 160;
        final int IMAGE_Y = 3;
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        g.drawImage(images[themeIndex], IMAGE_X, IMAGE_Y, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0x00ffffff);
        // Top of the prompt line at the bottom of the screen; the text band ends here.
        textAreaY = 240 - GameConstants.smallFont.getHeight();
        // Limits drawing to the band between the image bottom and textAreaY, so scrolled text
        // never covers the image or the prompt.
        g.setClip(0, IMAGE_Y + images[themeIndex].getHeight(), 320,
                textAreaY - IMAGE_Y - images[themeIndex].getHeight());
        // The text starts at textAreaY, just below the visible band, and rises into view as
        // scrollOffset falls. For example, at scrollOffset -40 the first line sits 40 px above the
        // prompt.
        textBottom = drawWrappedText(g, themeTexts[themeIndex], 0, textAreaY + scrollOffset, 320,
                GameConstants.smallFont.getHeight(), 0, true);
        // The clip must be reset, or the prompt drawn next would fall outside it and not appear.
        g.setClip(0, 0, 320, 240);
        g.drawString("按确认键/5继续", IMAGE_X, 240 - GameConstants.smallFont.getHeight(),
                Graphics.HCENTER | Graphics.TOP);
    }

    // Draws text wrapped to maxwidth ('|' forces a line break); align 0 is left aligned,
    // otherwise centered. Returns the y position below the last line.
    public static int drawWrappedText(Graphics g, String text, int x, int y, int maxwidth, int charHeight, int align,
            boolean skipLeadingBlanks) {
        int textBegin = 0;
        int len = text.length();
        int textEnd = 0;
        int drawWidth = 0;
        int lineX = x + (align == 0 ? 0 : (maxwidth / 2));
        int anchor = align == 0 ? (Graphics.LEFT | Graphics.TOP)
                : (Graphics.HCENTER | Graphics.TOP);
        g.setFont(smallFont);
        while (true) {
            byte endFlag = 0;
            // Widens the candidate line one character per loop pass and measures it against
            // maxwidth.
            if ((drawWidth = smallFont.substringWidth(text, textBegin, textEnd - textBegin)) > maxwidth) {
                endFlag = 2;
                // The last character made the line too wide, so the line ends before it and that
                // character starts the next line.
                textEnd--;
            } else if (textEnd >= len) {
                endFlag = 1;
            } else if (text.charAt(textEnd) == '|') {
                endFlag = 3;
            }

            if (endFlag != 0) {
                if (textEnd > 0) {
                    g.drawSubstring(text, textBegin, textEnd - textBegin, lineX, y, anchor);
                    {
                        // a word split between two letters gets a hyphen
                        char t = text.charAt(textEnd - 1);
                        if ((t >= 'a' && t <= 'z' || t >= 'A' && t <= 'Z') && textEnd < text.length()) {
                            char t2 = text.charAt(textEnd);
                            if (t2 >= 'a' && t2 <= 'z' || t2 >= 'A' && t2 <= 'Z') {
                                g.drawString("-",
                                        lineX
                                                + (smallFont.stringWidth(text.substring(textBegin, textEnd)) / (align == 0 ? 1 : 2)),
                                        y, anchor);
                            }
                        }
                    }
                }
                // Each line advances charHeight plus 4 px; with a font height of 16, lines sit 20
                // px apart.
                y += (4 + charHeight);
                textBegin = textEnd;
                if (endFlag == 1)
                    return y;
                // Drops spaces and '|' at the start of the next line; textEnd moves too, so it
                // never falls behind textBegin.
                if (skipLeadingBlanks) {
                    while (textBegin < len && (text.charAt(textBegin) == ' ' || text.charAt(textBegin) == '|')) {
                        textBegin++;
                        textEnd++;
                    }
                } else {
                    // Without skipping, only a single '|' that ended the line is consumed.
                    if (text.charAt(textBegin) == '|') {
                        textBegin++;
                    }
                }
            }
            textEnd++;
        }
    }
}
