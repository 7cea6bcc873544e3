/*
 * Loads assets, tracks key input and draws text boxes, menus and a loading bar for a 176 by 176
 * screen. The caller fills graphics, font, data and the images, strings and blocks arrays.
 * applyKey folds key events into the keyState bitmask. runCommand dispatches numbered commands
 * that share the static state array: read cursor, box geometry, scroll, selection and results. A
 * typical order is cmd 3 to position in data, repeated cmds 4 to 7 to unpack entries while cmd 2
 * draws progress, cmd 1 for icons, cmd 10 to lay out text, cmd 13 to draw, cmds 11 and 12 for
 * input, and cmds 15 and 16 to save.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameEngine
{
    public Graphics graphics;
    public Font font;
    public Image[] images;
    public String[] strings;
    public byte[] data;
    public byte[][] blocks;
    public int keyState;
    public int pendingKeys;
    public long deadline;
    /**
     * Shared by all instances. Indices used: 2 loaded count, 3 read offset, 4 target index or
     * record id, 5 entry length or record count, 6 last progress stage, 10 line height, 11 storage
     * result, 20 to 23 box left, top, width-1, height-1, 24 and 25 padding, 26 and 27 icon size,
     * 30 more-below flag, 31 scrolled lines, 33 and 37 line start and end, 38 to 40 icon indices,
     * 49 selected option.
     */
    private static int[] state = new int[60];

    public GameEngine()
    {
        keyState = 0;
        pendingKeys = 0;
        deadline = 0L;
        // No stage passed to cmd 2 equals -1, so its first call always draws the background, label
        // and frame.
        state[6] = -1;
    }

    /**
     * Digit, star and pound key codes map to bits 1 to 2048, and game actions to bits 4096 to
     * 262144. Mode 1 sets the bit in keyState at once; mode 2 only queues it in pendingKeys; mode
     * 3 removes every queued bit from keyState and empties the queue. For example, FIRE pressed
     * with mode 1 sets 65536, its release with mode 2 queues 65536, and mode 3 clears it. Any
     * other mode just returns keyState.
     */
    public final int applyKey(int key, int keyType, int mode)
    {
        int bits = 0;

        switch (key)
        {
        case Canvas.KEY_NUM0:
            bits = 1;
            break;

        case Canvas.KEY_NUM1:
            bits = 2;
            break;

        case Canvas.KEY_NUM2:
            bits = 4;
            break;

        case Canvas.KEY_NUM3:
            bits = 8;
            break;

        case Canvas.KEY_NUM4:
            bits = 16;
            break;

        case Canvas.KEY_NUM5:
            bits = 32;
            break;

        case Canvas.KEY_NUM6:
            bits = 64;
            break;

        case Canvas.KEY_NUM7:
            bits = 128;
            break;

        case Canvas.KEY_NUM8:
            bits = 256;
            break;

        case Canvas.KEY_NUM9:
            bits = 512;
            break;

        case Canvas.KEY_STAR:
            bits = 1024;
            break;

        case Canvas.KEY_POUND:
            bits = 2048;
            break;
        }
        // The game action is read only when the key code gave no bit, so a digit key that also
        // maps to an action reports only the digit bit.
        if (bits == 0 && keyType != 0)
            switch (keyType)
            {
            case Canvas.LEFT:
                bits = 4096;
                break;

            case Canvas.UP:
                bits = 8192;
                break;

            case Canvas.DOWN:
                bits = 32768;
                break;

            case Canvas.RIGHT:
                bits = 16384;
                break;

            case Canvas.GAME_A:
                bits = 131072;
                break;

            case Canvas.FIRE:
                bits = 65536;
                break;

            case Canvas.GAME_B:
                bits = 262144;
                break;
            }
        if (mode == 1)
            keyState |= bits;
        if (mode == 2)
            pendingKeys |= bits;
        if (mode == 3)
        {
            // Because queued bits stay set until mode 3, a press and release between two polls is
            // still seen by the next check.
            keyState &= ~pendingKeys;
            pendingKeys = 0;
        }
        return keyState;
    }

    /**
     * 按命令号执行资源加载、文本框排版与绘制、按键检测及存档读写。
     * 各命令之间通过静态数组 {@code state} 共享状态。
     */
    public final int runCommand(int command, int arg1, int arg2)
    {
        switch (command)
        {
        // ================================================================
        // cmd=1  设置文本框用到的三张图标: 上箭头、下箭头、选中标记
        // arg1=首张图标在 images 中的下标
        // ================================================================
        case 1:
            // The three icons must sit next to each other in images. Sizes come from the up arrow,
            // and both paddings are half its width: a 12-pixel-wide icon gives 6 pixels on every
            // side.
            state[38] = arg1;
            state[39] = arg1 + 1;
            state[40] = arg1 + 2;
            state[26] = images[state[38]].getWidth();
            state[27] = images[state[38]].getHeight();
            state[24] = state[26] / 2;
            state[25] = state[26] / 2;
            break;

        // ================================================================
        // cmd=2  绘制加载进度条
        // arg1=总条目数   arg2=阶段(0=加载中, 其它=加载完毕)
        // ================================================================
        case 2:
            // With no graphics or a zero total, only the counter below advances.
            if (graphics != null && arg1 > 0)
            {
                graphics.setFont(font);
                // Background, label and frame are drawn only when the stage changes. Later calls
                // just paint the bars over the previous ones.
                if (state[6] != arg2)
                {
                    state[6] = arg2;
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 176);
                    String status;
                    if (state[6] == 0)
                    {
                        status = "正在加载";
                    }
                    else
                    {
                        status = "加载完毕";
                    }
                    graphics.setColor(255, 255, 255);
                    graphics.drawString(status, (176 - font.stringWidth(status)) / 2, 117, Graphics.LEFT | Graphics.BOTTOM);
                    graphics.setColor(255, 255, 255);
                    graphics.drawRect(18, 117, 151, 14);
                }
                graphics.setColor(240, 160, 160);
                // Bar width scales a percentage to at most 146 pixels: 5 of 10 loaded gives
                // 5*100/10 = 50, then 50*2*176/240 = 73.
                graphics.fillRect(20, 120, state[2] * 100 / arg1 * 2 * 176 / 240, 6);
                graphics.setColor(224, 96, 96);
                graphics.fillRect(20, 125, state[2] * 100 / arg1 * 2 * 176 / 240, 6);
            }
            state[2]++; // 已加载的条目数
            break;

        // ================================================================
        // cmd=3  设置数据读取位置和目标下标
        // arg1=data 中的偏移(小于 0 时从头跳过 arg2 个条目)   arg2=目标下标
        // ================================================================
        case 3:
            // A non-negative arg1 is a direct byte offset. A negative one walks arg2 entries from
            // the start, and arg2 also becomes the first target index: arg1 = -1 with arg2 = 3
            // skips entries 0 to 2 and loads the next entry into slot 3.
            state[3] = arg1;
            state[4] = arg2;
            if (state[3] < 0)
            {
                state[3] = 0;
                // 每个条目以 2 字节大端长度开头
                for (int i = 0; i < state[4]; i++)
                {
                    // Big-endian length: bytes 0x01 0x2C give 300, so the next entry starts 302
                    // bytes later.
                    state[5] = ((data[state[3]] & 0xff) << 8) + (data[state[3] + 1] & 0xff);
                    state[3] += 2 + state[5];
                }
            }
            break;

        // ================================================================
        // cmd=4-7  读取下一个条目: 5=图片, 6=字符串, 7=字节块, 4=跳过
        // arg1/arg2 传给进度条(cmd=2)
        // ================================================================
        case 4:
        case 5:
        case 6:
        case 7:
            // 读取条目长度
            state[5] = ((data[state[3]] & 0xff) << 8) + (data[state[3] + 1] & 0xff);
            state[3] += 2;
            // Cmd 4 creates nothing, and a failed decode leaves the slot unchanged. Either way the
            // index, offset and progress still advance.
            try
            {
                if (command == 5)
                {
                    images[state[4]] = Image.createImage(data, state[3], state[5]);
                }
                else if (command == 6)
                {
                    strings[state[4]] = new String(data, state[3], state[5]);
                }
                else if (command == 7)
                {
                    byte[] block = new byte[state[5]];
                    System.arraycopy(data, state[3], block, 0, state[5]);
                    blocks[state[4]] = block;
                }
            }
            catch (Exception e)
            {
                // ignore malformed entries
            }
            System.gc();
            state[4]++;
            state[3] += state[5];
            runCommand(2, arg1, arg2);
            // Returns the offset of the following entry, so the caller can tell when it reaches
            // the end of data.
            return state[3];

        // ================================================================
        // cmd=8  设置文本框左上角坐标
        // ================================================================
        case 8:
            state[20] = arg1;
            state[21] = arg2;
            break;

        // ================================================================
        // cmd=9  设置文本框宽高
        // ================================================================
        case 9:
            // Stored one less than given: a width of 100 is kept as 99. Call after cmd 10 to
            // override the centred box it computes.
            state[22] = arg1 - 1;
            state[23] = arg2 - 1;
            break;

        // ================================================================
        // cmd=10  初始化文本框并按文本自动排版
        // arg1=文本下标   arg2=选项总数
        // ================================================================
        case 10:
            state[30] = 0; // 是否还有下一页
            state[31] = 0; // 向上滚动的行数
            state[33] = 0;
            state[37] = 0;
            // Options are numbered from 1. A count below 1 still selects option 1.
            state[49] = arg2 < 1 ? 1 : arg2; // 当前选项
            state[10] = font.getHeight();
            // Cmd 103 measures the text and centres the box using the line height set just above.
            runCommand(103, arg1, arg1);
            break;

        // ================================================================
        // cmd=11  按上/下键滚动文本, 有滚动时返回 1
        // ================================================================
        case 11:
            // 8192 and 32768 are the bits applyKey sets for UP and DOWN. Each accepted press
            // blocks input for 200 ms.
            if (runCommand(17, 8192, 200) != 0 && state[31] != 0)
            {
                // Up moves only when scrolled down. Down moves only when the last draw reported
                // more text below. Either move redraws the box with the new scroll.
                state[31]--;
                runCommand(13, arg1, 0);
                return 1;
            }
            if (runCommand(17, 32768, 200) != 0 && state[30] == 1)
            {
                state[31]++;
                runCommand(13, arg1, 0);
                return 1;
            }
            break;

        // ================================================================
        // cmd=12  选项菜单输入
        // arg1=文本下标   arg2=选项总数
        // 返回: 确认时返回选中项, 移动选择时返回 -1, 否则 0
        // ================================================================
        case 12:
            // 65536 is the FIRE bit. keyState is cleared so the same press is not seen again.
            if (runCommand(17, 65536, 200) != 0)
            {
                keyState = 0;
                return state[49];
            }
            if (runCommand(17, 8192, 200) != 0)
            {
                state[49]--;
                // Selection wraps: with 3 options, up from 1 goes to 3 and down from 3 goes to 1.
                if (state[49] < 1)
                {
                    state[49] = arg2;
                }
                runCommand(13, arg1, 0);
                keyState = 0;
                return -1;
            }
            if (runCommand(17, 32768, 200) != 0)
            {
                state[49]++;
                if (state[49] > arg2)
                {
                    state[49] = 1;
                }
                runCommand(13, arg1, 0);
                keyState = 0;
                return -1;
            }
            break;

        // ================================================================
        // cmd=13  绘制文本框
        // arg1=文本下标
        // ================================================================
        case 13:
            if (graphics == null)
            {
                break;
            }
            graphics.setFont(font);
            int lineIndex = 0;
            int selectable = 0;
            state[33] = 0;
            int textLeft = state[20];
            // Top and height are saved because shrinking a tall box lasts only for this draw. They
            // are restored after the loop.
            int savedTop = state[21];
            int savedHeight = state[23];
            // 文本框过高时缩小, 并在上下留出箭头的位置
            if (savedHeight > 156)
            {
                // The background is drawn 156 minus both paddings high and centred. The text area
                // then shrinks by the icon height top and bottom so the arrows fit inside it. With
                // padding 6 and icon height 8, the background is 144 high at y 16 and the text
                // area is 128 high at y 24.
                state[23] = 156 - state[25] * 2;
                state[21] = (176 - state[23]) / 2;
                runCommand(14, 0, 0);
                state[23] = 156 - (state[25] + state[27]) * 2;
                state[21] = (176 - state[23]) / 2;
            }
            else
            {
                runCommand(14, 0, 0);
            }
            // Lines are drawn with a bottom anchor, so yCursor is a baseline, starting one line
            // height below the box top.
            int yCursor = state[21] + state[10];
            graphics.setColor(255, 255, 255);
            while (true)
            {
                // Lines are wrapped at the box width that cmd 103 measured.
                int lineType = runCommand(102, arg1, state[22]);
                // 选项行向右缩进一个图标宽度
                if (selectable != 0)
                {
                    // Once the title has been passed, every later line, wrapped parts included, is
                    // indented by the marker width.
                    textLeft = state[20] + (state[26] + 2);
                }
                String lineText = null;
                // A marker right at the segment start gives an empty segment. Nothing is drawn for
                // it, but it still advances the layout. The final segment has no marker, so a
                // single character there is text.
                if (state[33] != state[37] - 1 || lineType == 0)
                {
                    if (lineType == 1 || lineType == 0)
                    {
                        lineText = strings[arg1].substring(state[33], state[37]);
                    }
                    else
                    {
                        // 不含结尾的 '_' 或 ';'
                        lineText = strings[arg1].substring(state[33], state[37] - 1);
                    }
                }
                // 跳过已滚动出去的行
                if (lineIndex >= state[31])
                {
                    // Type 3 ('_') is a plain break. Type 2 (';') makes the first segment the
                    // title and the segments after it options numbered from 1, matched against
                    // state[49]. Type 1 is a line wrapped for width.
                    if (lineType == 3)
                    {
                        if (state[33] != state[37] - 1)
                        {
                            graphics.setColor(255, 255, 255);
                            graphics.drawString(lineText, textLeft, yCursor, Graphics.LEFT | Graphics.BOTTOM);
                        }
                        yCursor += state[10] + 1;
                    }
                    if (lineType == 2)
                    {
                        if (state[33] != state[37] - 1)
                        {
                            if (selectable == 0)
                            {
                                // 第一段为标题, 下方留出半行间距
                                graphics.setColor(255, 255, 255);
                                graphics.drawString(lineText, textLeft, yCursor, Graphics.LEFT | Graphics.BOTTOM);
                                yCursor += state[10] * 3 / 2;
                            }
                            else
                            {
                                // 当前选项前绘制选中标记
                                if (state[49] == selectable)
                                {
                                    // The marker is centred in the line: its top is the baseline
                                    // minus the line height, plus half the difference between line
                                    // height and icon height.
                                    graphics.drawImage(images[state[40]], state[20], yCursor - state[10] + (state[10] - state[27]) / 2, Graphics.TOP | Graphics.LEFT);
                                }
                                graphics.setColor(255, 255, 255);
                                graphics.drawString(lineText, textLeft, yCursor, Graphics.LEFT | Graphics.BOTTOM);
                                yCursor += state[10] + 1;
                            }
                        }
                        selectable++;
                    }
                    if (lineType == 1 && state[33] != state[37] - 1)
                    {
                        graphics.setColor(255, 255, 255);
                        graphics.drawString(lineText, textLeft, yCursor, Graphics.LEFT | Graphics.BOTTOM);
                        yCursor += state[10] + 1;
                    }
                }
                else if (lineType == 2)
                {
                    // Options scrolled out of view still count, so the marker stays on its option.
                    selectable++;
                }
                // The final segment is drawn without advancing yCursor, since nothing follows it.
                if (lineType == 0) // 文本结束
                {
                    state[30] = 0;
                    if (state[33] != state[37])
                    {
                        graphics.setColor(255, 255, 255);
                        graphics.drawString(lineText, textLeft, yCursor, Graphics.LEFT | Graphics.BOTTOM);
                    }
                    break;
                }
                // A marker can also be the string's last character, which ends the box with no
                // final segment.
                if (state[37] >= strings[arg1].length())
                {
                    state[30] = 0;
                    break;
                }
                // 超出可见区域时绘制下箭头
                if (yCursor > state[21] + state[23])
                {
                    state[30] = 1;
                    graphics.drawImage(images[state[39]], textLeft + (state[22] - state[26]) / 2, state[21] + state[23] + 2, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                // 已向下滚动时绘制上箭头
                if (state[31] != 0)
                {
                    // While scrolled, the up arrow is drawn just above the box so it sits in the
                    // padding.
                    graphics.drawImage(images[state[38]], textLeft + (state[22] - state[26]) / 2, state[21] - state[27] - 1, Graphics.TOP | Graphics.LEFT);
                }
                lineIndex++;
                state[33] = state[37];
            }
            if (savedHeight > 156)
            {
                state[23] = savedHeight;
                state[21] = savedTop;
            }
            break;

        // ================================================================
        // cmd=14  涂黑文本框背景并绘制边框
        // ================================================================
        case 14:
            graphics.setColor(0);
            // Background and frame extend the box by the padding on each side.
            graphics.fillRect(state[20] - state[24], state[21] - state[25], state[22] + state[24] * 2, state[23] + state[25] * 2);
            graphics.setColor(255, 255, 255);
            graphics.drawRect(state[20] - state[24], state[21] - state[25], state[22] + state[24] * 2, state[23] + state[25] * 2);
            break;

        // ================================================================
        // cmd=15/16  RMS 存档读/写
        // arg1=记录库名在 strings 中的下标   arg2=写入长度(仅 cmd=16)
        // cmd=15: 读取最后一条记录到 data
        // cmd=16: 将 data[0..arg2) 写入记录
        // ================================================================
        case 15:
        case 16:
            System.gc();
            RecordStore rs = null;
            try
            {
                // Creates the store if it does not exist. Record IDs start at 1, so state[4]==0
                // means no record was found, and reading then returns 0.
                rs = RecordStore.openRecordStore(strings[arg1], true);
                // Cleared first so that any exit leaves a defined id and result.
                state[4] = 0;
                state[11] = 0;
                state[5] = rs.getNumRecords();
                if (state[5] > 0)
                {
                    // Only one record id is used. Writing replaces that record and adds a new one
                    // only when the store is empty.
                    RecordEnumeration re = rs.enumerateRecords(null, null, true);
                    re.hasPreviousElement();
                    state[4] = re.previousRecordId();
                }
                if (state[4] != 0)
                {
                    if (command == 15)
                    {
                        // Returns the number of bytes copied into data from offset 0. An
                        // exception, such as data being too small, reports 0.
                        state[11] = rs.getRecord(state[4], data, 0);
                    }
                    if (command == 16)
                    {
                        // Writing returns 1 when replacing. addRecord returns the new record id,
                        // which is at least 1.
                        state[11] = 1;
                        rs.setRecord(state[4], data, 0, arg2);
                    }
                }
                else if (command == 16)
                {
                    state[11] = rs.addRecord(data, 0, arg2);
                }
                rs.closeRecordStore();
            }
            catch (Exception e)
            {
                // Any failure reports 0, and a store left open is closed.
                state[11] = 0;
                try
                {
                    // If opening failed, rs is still null; the inner catch absorbs that call's
                    // exception.
                    rs.closeRecordStore();
                }
                catch (Exception closed)
                {
                }
            }
            System.gc();
            return state[11];

        // ================================================================
        // cmd=17  检测按键
        // arg1=按键掩码   arg2=按下后屏蔽输入的毫秒数(-1=清除按键状态并屏蔽 200ms)
        // 返回 1=已按下 / 0=未按下或仍在屏蔽期内
        // ================================================================
        case 17:
            // A non-zero deadline blocks every key check until that time. Comparing by subtraction
            // means the check is not tied to the absolute clock value.
            if (deadline != 0L)
            {
                if (System.currentTimeMillis() - deadline < 0L)
                {
                    return 0;
                }
                deadline = 0L;
            }
            // Succeeds if any bit of the mask is set.
            if ((keyState & arg1) != 0)
            {
                // With -1, all keys are cleared as well, so a held key must be pressed again to be
                // seen.
                if (arg2 == -1)
                {
                    keyState = 0;
                    arg2 = 200;
                }
                // A block time of 0 reports the key without blocking. With 200 at time 1000, every
                // check returns 0 until 1200.
                if (arg2 > 0)
                {
                    deadline = System.currentTimeMillis() + arg2;
                }
                return 1;
            }
            return 0;

        // ================================================================
        // cmd=102  从 state[33] 开始取下一行, 行尾写入 state[37]
        // arg1=文本下标   arg2=最大行宽
        // 返回 1=超宽换行 / 0=文本结束 / 2=遇到 ';' / 3=遇到 '_'
        // ================================================================
        case 102:
            for (int i = state[33]; i < strings[arg1].length(); i++)
            {
                char ch = strings[arg1].charAt(i);
                // Width is measured on the text before the current character. If it first exceeds
                // the limit at i = 20, the line ends at 19 and character 19 starts the next line.
                // Marker ends include the marker, which callers strip.
                if (font.stringWidth(strings[arg1].substring(state[33], i)) > arg2)
                {
                    state[37] = i - 1;
                    return 1;
                }
                if (ch == '_')
                {
                    state[37] = i + 1;
                    return 3;
                }
                if (ch == ';')
                {
                    state[37] = i + 1;
                    return 2;
                }
            }
            state[37] = strings[arg1].length();
            return 0;

        // ================================================================
        // cmd=103  计算文本框尺寸并居中
        // arg1=文本下标
        // 输出: state[22]=宽 state[23]=高 state[20]/state[21]=左上角
        // ================================================================
        case 103:
            // Uses the same breaker as cmd 13, at width 156, narrowed by the marker width once the
            // first ';' is met. Plain and wrapped lines add a line height plus 1. A non-empty
            // title adds 1.5 line heights. Options add a line plus 1 and count the indent in the
            // width. Lines that cmd 13 skips are left out of the width.
            int layoutType = 0;
            int itemCount = 0;
            state[33] = 0;
            state[20] = 0;
            state[21] = 0;
            state[22] = 0;
            state[23] = 0;
            int effectiveW = 156;
            while (true)
            {
                layoutType = runCommand(102, arg1, effectiveW);
                int lineW = 0;
                if (state[33] != state[37] - 1)
                {
                    if (layoutType == 1 || layoutType == 0)
                    {
                        lineW = font.stringWidth(strings[arg1].substring(state[33], state[37]));
                    }
                    else
                    {
                        lineW = font.stringWidth(strings[arg1].substring(state[33], state[37] - 1));
                    }
                    if (lineW > state[22])
                    {
                        state[22] = lineW;
                    }
                }
                if (layoutType == 2)
                {
                    // 选项行需留出选中标记的宽度
                    effectiveW = 156 - (state[26] + 2);
                    if (itemCount++ == 0)
                    {
                        if (lineW != 0)
                        {
                            state[23] += state[10] * 3 / 2;
                        }
                    }
                    else
                    {
                        state[23] += state[10] + 1;
                        int maxW = lineW + (state[26] + 2);
                        if (maxW > state[22])
                        {
                            state[22] = maxW;
                        }
                    }
                }
                else
                {
                    state[23] += state[10] + 1;
                }
                if (layoutType == 0)
                {
                    break;
                }
                if (state[37] >= strings[arg1].length())
                {
                    break;
                }
                state[33] = state[37];
            }
            // Centres the box: width 100 and height 60 put it at 38, 58.
            state[20] = (176 - state[22]) / 2;
            state[21] = (176 - state[23]) / 2;
            break;
        }
        return 0;
    }
}
