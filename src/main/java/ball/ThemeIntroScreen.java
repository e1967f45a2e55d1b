/*
 * Shows one of seven images, picked at random, at the top of a black 240x320 screen, with its
 * matching Chinese description scrolling upward beneath it. loadImages must run before paint,
 * because paint indexes images by themeIndex, and setInput must run before update. Each paint
 * records textTop and textBottom, and update reads them to decide whether to keep scrolling.
 * drawWrappedText is a static helper that wraps and draws text in smallFont.
 */
package ball;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ThemeIntroScreen implements GameConstants {
    int themeIndex;
    Image[] images;
    String[] themeTexts;
    Random random;
    MainCanvas input;
    int scrollOffset;
    int textTop;
    int textBottom;
    long startTime;
    long frameTime;

    static final int LINE_GAP = 4;
    static final int ALIGN_LEFT = 0;
    static final int ALIGN_CENTER = 1;
    static final int STATE_DEFAULT = 0;
    static final int ANCHOR_TOP_LEFT = 20;
    static final int ANCHOR_TOP_CENTER = 17;

    public ThemeIntroScreen() {
        images = new Image[7];
        themeTexts = new String[] {
            "中国国家馆展馆主题：显示城市发展中的中华智慧。外观以“东方之冠，鼎盛中华，天下粮仓，富庶百姓”的构思主题，表达中国文化的精神与气质，展馆示以“寻觅”为主线，带领参观者在发现并感悟城市发展中的中华智慧，回溯、探寻中国城市的底蕴和传统。随后引导参观者走向未来，感悟立足于中华价值观和发展观的未来城市发展之路。",
            "世博轴是中国2010年上海世博会主入口和主轴线，为半敞开式建筑，是世博会一轴四馆五大永久建筑之一，是一个多功能大型商业、交通综合体，充分展现了“绿色世博”与“科技世博”的特点。",
            "城市人馆主题：人的全面发展是城市可持续发展的前提。以人的需求与发展为主线，讲述城市中“人的故事”。让参观者了解城市人的不同需求，体验“人们留在城市，是为了更好地生活”。",
            "城市生命馆主题：城市如同一个生命活体，城市生命健康需要人类共同善待和呵护。馆内通过高科技的手法，表明城市具备生命的结构和灵魂。城市生生不息，维系于代谢循环，依赖于精神力量，人与城市间的不断调适维持着城市生命和谐。",
            "城市地球馆主题：人类、城市、地球是共贏、共生的关系。展馆内设置五个展区，分别讲述城市的发展与过度发展造成的生态问题，展现了人类对城市及环境问题的认知、觉醒与努力。参观者通过与展品的情感互动，可认识到城市既是问题的制造者，也是问题的解决者。",
            "城市足迹馆主题：展示世界城市从起源走向现代文明的历程中，人与城市与环境之间互动发展的历史足迹。融合了传统和现代的展示手段，以城市发展的时间顺序为主线，通过三个展厅，分层次地展现诞生与崛起的城市元素、人文与转型的城市哲理、创意与和谐的城市智慧。",
            "城市未来馆主题为：梦想引领人类城市的未来。馆内的展示以互动方式开始，邀请参观者畅想未来的城市，展示历史上人们对未来城市的梦想、设计与实践，表明未来城市建立在今日挑战的基础上，并且畅想未来城市的各种可能，阐述推动人类进步永恒不变的精神元素。"
        };
        random = new Random();
        scrollOffset = 0;
    }

    public void setInput(MainCanvas canvas) {
        input = canvas;
    }

    /**
     * Before the first paint both bounds are zero, so nothing scrolls. After that the text moves
     * up 2 pixels per call until its last line ends at textTop. Any key returns 12; otherwise the
     * result is -1.
     */
    public int update() {
        if (textBottom - textTop > 0) {
            scrollOffset -= 2;
        }
        if (input.isKeyPressed(flagAllKeys)) {
            return 12;
        }
        return -1;
    }

    public void unloadImages() {
        scrollOffset = 0;
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
        System.gc();
    }

    public void loadImages() {
        themeIndex = random.nextInt();
        // The remainder of a negative int is negative, so abs is taken after %, giving an index of
        // 0..6.
        themeIndex = Math.abs(themeIndex % 7);
        startTime = System.currentTimeMillis();
        System.gc();
        for (int i = 0; i < images.length; i++) {
            if (images[i] == null) {
                // Only empty slots are filled, so a second call without unloadImages keeps the
                // loaded images. File ball_i.png pairs with themeTexts[i].
                images[i] = GameUtils.loadImage(new StringBuffer().append("ball_").append(i).append(".png").toString());
            }
        }
    }

    public void paint(Graphics g) {
        int x = 120;
        int y = 3;

        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(images[themeIndex], x, y, Graphics.HCENTER | Graphics.TOP);
        g.setColor(16777215);

        // Text starts at the prompt row and rises as scrollOffset goes negative.
        textTop = 320 - smallFont.getHeight();
        // The clip spans from the image's bottom edge to textTop. For example, an image 100 high
        // and a font 16 high give a clip at y=103 with height 304-103=201.
        g.setClip(0, y + images[themeIndex].getHeight(), 240, textTop - y - images[themeIndex].getHeight());

        textBottom = drawWrappedText(g, themeTexts[themeIndex], 0, textTop + scrollOffset,
                240, smallFont.getHeight(), ALIGN_LEFT, true);

        // The full-screen clip is restored so that the prompt below the text area is drawn.
        g.setClip(0, 0, 240, 320);
        g.drawString("按任意键继续", x, 320 - smallFont.getHeight(),
                Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Returns the y just below the last line drawn. A '|' in the text forces a line break.
     */
    public static int drawWrappedText(Graphics g, String text, int x, int y,
                                      int width, int lineHeight, int align, boolean skipLeadingBlanks) {
        int textLength = text.length();
        int lineStart = 0;
        int lineEnd = 0;
        int drawX = (align == ALIGN_LEFT) ? x : (x + width / 2);
        int anchor = (align == ALIGN_LEFT) ? ANCHOR_TOP_LEFT : ANCHOR_TOP_CENTER;

        g.setFont(smallFont);

        int charIndex = 0;
        do {
            // 1 = end of text, 2 = line too wide, 3 = explicit '|' line break
            int breakReason = 0;
            // Width is measured from lineStart up to, but not including, charIndex. Once it
            // exceeds width, charIndex steps back so the line ends on the last character that
            // fits.
            if (smallFont.substringWidth(text, lineStart, charIndex - lineStart) > width) {
                breakReason = 2;
                charIndex--;
            } else if (charIndex >= textLength) {
                breakReason = 1;
            } else if (text.charAt(charIndex) == '|') {
                breakReason = 3;
            }

            if (breakReason != 0) {
                if (charIndex > 0) {
                    g.drawSubstring(text, lineStart, charIndex - lineStart, drawX, y, anchor);

                    // When the break splits two Latin letters, a hyphen is drawn after the line.
                    // For centred lines only half the line width is added, because the anchor is
                    // the centre.
                    char prevChar = text.charAt(charIndex - 1);
                    if ((prevChar >= 'a' && prevChar <= 'z') || (prevChar >= 'A' && prevChar <= 'Z')) {
                        if (charIndex < text.length()) {
                            char nextChar = text.charAt(charIndex);
                            if ((nextChar >= 'a' && nextChar <= 'z') || (nextChar >= 'A' && nextChar <= 'Z')) {
                                g.drawString("-", drawX + smallFont.stringWidth(text.substring(lineStart, charIndex)) / (align == ALIGN_LEFT ? 1 : 2), y, anchor);
                            }
                        }
                    }
                }

                // Each line advances by lineHeight plus LINE_GAP; a 16-pixel font gives 20.
                y += lineHeight + LINE_GAP;
                lineStart = charIndex;

                if (breakReason == 1) {
                    return y;
                }

                // Spaces and '|' at the start of the next line are consumed, with charIndex kept
                // in step. Without this flag, only a single '|' is skipped.
                if (skipLeadingBlanks) {
                    while (lineStart < textLength && (text.charAt(lineStart) == ' ' || text.charAt(lineStart) == '|')) {
                        lineStart++;
                        charIndex++;
                    }
                } else if (text.charAt(lineStart) == '|') {
                    lineStart++;
                }
            }

            // After a width break, the next line starts with the character that did not fit.
            charIndex++;

        } while (true);
    }
}
