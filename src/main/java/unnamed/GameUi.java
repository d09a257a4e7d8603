/*
 * Provides the static 2D UI layer of a MIDP game: 8.8 fixed-point helpers, a reader for class-path
 * resources that carry a 5-byte type and version header, localized string tables, sprite frame
 * sheets, bitmap fonts built on those sheets, keyframe animations, a word-wrapping scrollable text
 * box, multi-tap text input fields and an HTTP POST helper. All state lives in static fields, so
 * each subsystem exists once and its init method must run before its loaders. loadStringTable then
 * loadLocale must come before getString, and initSprites before both loadSprite and loadFont,
 * which takes its glyph sheets from the same sprite slots; initTextBox comes before setText, and
 * initInputField before handleKey. Text measuring and drawing go through the font chosen by
 * setFont, which the text box and input field switch to their own font. The input field relies on
 * drawInputField being called every frame with the elapsed time, which is what commits pending
 * multi-tap characters.
 */
package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so one string table, one text box and one set of input fields exist per
 * application, and each init method replaces what earlier calls set up.
 */
public final class GameUi {
    /** 8.8定点 0.25 */
    public static final int quarterFixed = fromPercent(0, 25);
    /* 8.8定点 0.125 */
    public static final int eighthFixed = quarterFixed >> 1;
    /** 8.8定点 0.5*/
    public static final int halfFixed = fromPercent(0, 50);
    /** 8.8定点 1*/
    public static final int oneFixed = toFixed(1);
    /** 8.8定点 2*/
    public static final int twoFixed = toFixed(2);

    /*=== 资源文件固有数据 ===*/
    /** 文件结构体种类编号 字体资源说明文件 */
    public static byte fontTypeId = 2;
    /** 文件结构体种类编号 字符串资源说明文件 */
    public static byte stringTableTypeId = 3;
    /** 文件结构体种类编号 精灵、UI资源说明文件 */
    public static byte spriteTypeId = 9;
    /** 文件结构体种类编号 动画字符串资源说明文件 */
    public static byte animTypeId = 10;
    /** 文件结构体种类编号 字符串区块文件 */
    public static byte stringChunkTypeId = 11;
    /** 文件结构体版本 字体资源说明文件 */
    public static byte fontVersion = 3;
    /** 文件结构体版本 字符串资源说明文件和字符串区块文件 */
    public static byte stringTableVersion = 2;
    /** 文件结构体版本 精灵、UI资源说明文件 */
    public static byte spriteVersion = 3;
    /** 文件结构体版本 精灵、UI资源格式 */
    public static byte spriteFormat = 1;
    /** 文件结构体版本 动画字符串资源说明文件 */
    public static byte animVersion = 1;

    /*=== 字符串表条目 ===*/
    /** 当前读取的字符串区块区域 */
    private static String currentLocale = null;
    /** 字符串条目总数 */
    private static short stringSlotCount = 0;
    /** 字符串条目偏移 */
    private static int[] stringOffsets = null;
    /** 字符串条目内容 */
    private static String[] cachedStrings = null;
    /** 字符串区块总数 */
    private static short stringChunkCount = 0;
    /** 字符串区块条目数 */
    private static short[] chunkStringCounts = null;
    /** 字符串区块条目偏移 */
    private static short[] chunkStringBase = null;
    /** 字符串区块名称 */
    private static String[] chunkNames = null;

    /*=== 精灵条目 ===*/
    /** 精灵条目总数 */
    private static short spriteCount = 0;
    /** 精灵图片 */
    private static Image[] sprites = null;
    /** 帧图类横向坐标 */
    private static short[][] frameSrcX = null;
    /** 帧图类纵向坐标 */
    private static short[][] frameSrcY = null;
    /** 帧图类横向尺寸 */
    private static short[][] frameWidth = null;
    /** 帧图类纵向尺寸 */
    private static short[][] frameHeight = null;
    /** 帧图类绘制时的横向偏移 */
    private static short[][] frameOffsetX = null;
    /** 帧图类绘制时的纵向偏移 */
    private static short[][] frameOffsetY = null;
    /** 已读取的精灵条目个数 */
    private static short spriteLoaded = 0;
    /** 未使用的索引值 */
    public static byte noIndex = -1;

    /*=== 字体条目 ===*/
    /** 所有字体的字符间间隔 */
    private static byte charSpacing = 1;
    /** 所有字体的字符行间间隔 */
    private static int[] fontLineHeights = null;
    /** 所有字体字符条目的字库映射 */
    private static Hashtable[] fontCharMaps = null;
    /** 当前字体编号 */
    private static byte currentFontId = 0;
    /** 当前字体的类型编号 */
    private static byte currentFontStyle = 0;
    /** 字体总数 */
    private static byte fontCount = 0;
    /** 所有字体的精灵编号和类型编号列表 */
    private static short[][] fontGlyphSprites = null;

    /*=== 动画字符串条目 ===*/
    /** 动画字符串的各关键帧编号列表 */
    private static short[][] animFrames = null;
    /** 动画字符串的各关键帧横向绘制偏移 */
    private static short[][] animOffsetX = null;
    /** 动画字符串的各关键帧纵向绘制偏移 */
    private static short[][] animOffsetY = null;
    /** 动画字符串的每关键帧持续时间 */
    private static short[] animTicksPerFrame = null;
    /** 动画字符串的动画播放进度和关键帧序号 */
    private static short[][] animCursor = null;
    /** 动画字符串缓冲区大小 */
    private static byte animCapacity = 0;
    /** 动画字符串个数 */
    private static byte animCount = 0;

    /*=== 文本框 ===*/
    /** 文本框可见行数 */
    private static short visibleLines = 0;
    /** 文本框显示行偏移 */
    private static short scrollTop = 0;
    /** 文本框可滚动的最大显示行偏移 */
    private static short maxScroll = 0;
    /** 文本框宽 */
    private static short boxWidth = 0;
    /** 文本框高 */
    private static short boxHeight = 0;
    /** 文本对齐方式 */
    private static byte alignFlags = 0;
    /** 文本字体之外的额外行间间隔 */
    private static byte defaultLineGap = 1;
    /** 文本行高 = 文本字体行高 + 字体之外的额外行间间隔 */
    private static short lineStep = 0;
    /** 文本字体编号 */
    private static byte boxFontId = 0;
    /** 当前文本框字体的类型编号 */
    private static byte boxFontStyle = 0;
    /** 文本区域高 */
    private static short contentHeight = 0;
    /** 待显示的文本 */
    private static String text = null;
    /** 文本行偏移 */
    private static int[] lineStarts = null;
    /** 文本分隔后的总行数 */
    private static short lineCount = 0;
    /** 行输出缓冲区 */
    private static StringBuffer lineBuffer = null;

    /*=== 输入框 ===*/
    /** 游标显示模式 */
    private static byte cursorMode = 0;
    /** 最后一次按的字符键 */
    private static int lastKey = 0;
    /** 字符键重复闪烁延长的超时时间 */
    private static int repeatDelay = 0;
    /** 字符键重复计时 */
    private static int holdTimer = 0;
    /** 游标闪烁计时 */
    private static int blinkTimer = 0;
    /** 按键中包含的字符集合 */
    private static char[] keyChars = null;

    /** 输入框的字段总数 */
    private static byte fieldCount = 0;
    /** 输入框字段内容保存区域 */
    private static StringBuffer[] fieldText = null;
    /** 输入框字段图像的内容保存区域 */
    private static StringBuffer[] fieldDisplay = null;
    /** 输入框的字体编号 */
    private static byte inputFontId = 0;
    /** 输入框字体的类型编号 */
    private static byte inputFontStyle = 0;
    /** 字符输入循环的游标位置 */
    private static byte keyCycle = 0;
    /** 当前选中的输入框字段编号 */
    private static byte activeField = 0;
    /** 字段输入游标位置 */
    private static short cursorPos = 0;
    /** 字段最大容纳字符数 */
    private static short maxFieldLen = 0;
    /** 字段最大宽度 */
    private static short[] fieldWidth = null;
    /** 字段的大小写输入模式 */
    private static byte caseMode = 0;
    /** 游标显示颜色。0=黑色,-1=白色 */
    private static int cursorColor = 0;
    /** 字段显示窗口起点的横向偏移 */
    private static short[] fieldScrollX = null;
    /** 字段显示长度 */
    private static short[] fieldVisibleLen = null;
    /** 按键对应的文字 多字符模式 */
    private static Hashtable keyCharsMulti = null;
    /** 按键对应的文字 小写字符模式 */
    private static Hashtable keyCharsLower = null;
    /** 按键对应的文字 数字模式 */
    private static Hashtable keyCharsDigit = null;

    /*=== 数值计算工具 ===*/

    /** 获取min到max之间的随机数 */
    public static final int randomInRange(int min, int max) {
        // range counts both ends, so (3, 5) gives 3; the remainder of nextInt then lies in -2..2,
        // its absolute value in 0..2, and adding min yields 3..5. When min equals max the range is
        // 1 and min is always returned.
        int range = max - min + 1;
        int r = Math.abs(MainMidlet.random.nextInt() % range);
        return r + min;
    }

    /** 将指定下标的两组内容互换 */
    public static final void swapShorts(short[] array, int t1, int t2) {
        // An XOR swap of an element with itself would turn it into zero and leave it zero, so
        // equal indexes return before any XOR runs.
        if (t1 == t2) {
            return;
        }
        // 对于int类型也可采用此方法互换
        array[t1] ^= array[t2];
        array[t2] ^= array[t1];
        array[t1] ^= array[t2];
    }

    /** 将指定下标的两组内容互换 */
    public static final void swapBytes(byte[] array, int t1, int t2) {
        // Same early return as swapShorts: XOR-ing a slot with itself would clear it.
        if (t1 == t2) {
            return;
        }
        // 对于int类型也可采用此方法互换
        array[t1] ^= array[t2];
        array[t2] ^= array[t1];
        array[t1] ^= array[t2];
    }

    /*=== 定点 ===*/

    /** 转换为8.8定点数 */
    public static final short toFixed(int i) {
        // Shifts the integer into the high byte, so 3 becomes 768. Only -128..127 fit the 16-bit
        // result, since 128 << 8 = 32768 wraps to -32768 in the short cast.
        return (short) (i << 8);
    }

    /** 从 "整数部分.百分位" 转换为8.8定点数 */
    public static final short fromPercent(int whole, int hundredths) {
        short fixed;
        boolean negative = false;

        // The sign is taken off each part separately and applied once at the end, so (-1, 50), (1,
        // -50) and (-1, -50) all give -384, the negation of 1.5 = 384.
        if (whole < 0) {
            whole = -whole;
            negative = true;
        }

        if (hundredths < 0) {
            hundredths = -hundredths;
            negative = true;
        }

        // The fraction is given in hundredths and scaled to 1/256. For example, (0, 25) gives 6400
        // / 100 = 64, which is 0.25, and (0, 50) gives 128. Either argument being negative negates
        // the result.
        fixed = (short) (((whole << 8) + ((hundredths << 8) / 100)));
        if (negative) {
            fixed = (short) -fixed;
        }
        return fixed;
    }

    /** 从8.8定点数转换为整数。小数点以下舍去 */
    public static final short fromFixed(int i) {
        // An arithmetic shift drops the fraction toward negative infinity: 384 (1.5) gives 1,
        // while -128 (-0.5) gives -1.
        return (short) (i >> 8);
    }

    /** 从8.8定点数转换为整数。小数点以下四舍五入 */
    public static final short roundFixed(int i) {
        // Adding 128, half of 256, before shifting rounds a half upward: 128 (0.5) gives 1 and 384
        // (1.5) gives 2.
        if (i < 0) {
            // Negative inputs subtract the half instead and add one after the floor shift: -128
            // (-0.5) gives 0, -129 gives -1 and -384 (-1.5) gives -1.
            return (short) (((i - 128) >> 8) + 1);
        }
        return (short) ((i + 128) >> 8);
    }

    /** 8.8定点数的除法 */
    public static final short fixedDivide(int numerator, int denominator) {
        // The numerator is widened to long and shifted by 16, so the quotient carries 16 fraction
        // bits and shifting 8 back leaves 8.8. For 1.0 / 2.0: (256 << 16) / 512 = 32768, >> 8 =
        // 128, which is 0.5. A zero denominator throws ArithmeticException.
        return (short) ((((long) numerator << 16) / denominator) >> 8);
    }

    /** 8.8定点数的乘法 */
    public static final short fixedMultiply(int i, int i2) {
        // The product of two 8.8 values has 16 fraction bits, so 8 are shifted off: 1.5 * 2.0 is
        // 384 * 512 = 196608, >> 8 = 768, which is 3.0. The long multiply keeps the intermediate
        // from overflowing int, but the short cast still wraps results beyond 127.99.
        return (short) (((long) i * i2) >> 8);
    }

    /** 8.8定点数的乘法 */
    public static final int scaleByType(int i, int i2, byte type) {
        // Same product as fixedMultiply, but type 1 keeps the full int result while any other type
        // truncates it to 16 bits.
        int res;
        if (1 == type) {
            // 128.0 * 2.0 is 32768 * 512 >> 8 = 65536, which survives here as 256.0 in 8.8.
            res = (int) (((long) i * i2) >> 8);
        } else {
            // The short cast wraps that same 65536 to 0.
            res = (short) (((long) i * i2) >> 8);
        }

        return res;
    }

    /** 8.8定点数的平方根 */
    public static final short fixedSqrt(int n) {
        // Runs Newton's iteration r = (r + n / r) / 2 in 8.8, starting from (1.0 + n) / 2. For n =
        // 1024 (4.0) r goes 640, 524, 512 and then stays at 512, which is 2.0.
        int m = 256 + n;
        int r = m >> 1;
        int i = 8;

        // The round count is fixed at eight rather than tested for convergence; for n = 0 the
        // guess halves each round from 128 down to 0, and the last division is by 1.
        while (0 < i--) {
            int quotient = fixedDivide(n, r);
            r = (r + quotient) >> 1;
        }
        return (short) r;
    }

    /** 获取资源(小文件)大小 */
    private static int resourceSize(String name) {
        // Counts the bytes by reading the whole resource in 32-byte steps, because a resource
        // stream does not report its length up front; readResource then opens the resource a
        // second time to fill an array of exactly this size.
        InputStream stream = null;
        byte[] buffer;
        buffer = new byte[32];
        // name.getClass() is String's class, and the leading slash makes the name resolve from the
        // root of the class path rather than relative to a package.
        stream = name.getClass().getResourceAsStream("/" + name);

        int total, n;
        total = n = 0;

        // A missing resource returns 0, the same value as an empty one, and readResource treats
        // both as no data.
        if (null == stream) {
            return 0;
        }

        try {
            while (-1 != (n = stream.read(buffer))) {
                total += n;
            }
        } catch (Exception e) {
            // A read error reports size 0 rather than the bytes counted so far, so a partly
            // readable resource loads as missing.
            return 0;
        } finally {
            // Runs after the counting loop or the error return; a failing close is ignored.
            try {
                stream.close();
            } catch (Exception e) {
            }
        }
        return total;
    }

    /** 读取小资源文件 */
    public static final byte[] readResource(String name) {
        int size;
        // Size is measured first so the array is allocated once at its final length; a size of 0
        // or less returns null without opening the resource again.
        if (0 >= (size = resourceSize(name))) {
            return null;
        }

        int n, offset;
        n = offset = 0;
        InputStream stream = null;
        byte[] buffer 
                = new byte[size];
        try {
            stream = name.getClass().getResourceAsStream("/" + name);
            // read may return fewer bytes than asked, so the loop advances offset and shrinks the
            // remaining count until all size bytes are in place.
            for (; 0 < size; size -= n) {
                n = stream.read(buffer, offset, size);
                offset += n;
            }
            // Any exception during this second read falls through to the null return below, after
            // the stream is closed.
            return buffer;
        } catch (Exception e) {
        } finally {
            try {
                if (null != stream) {
                    stream.close();
                }
            } catch (Exception e1) {
            }
        }
        return null;
    }

    /**
     * 读取并检查资源的固定开头
     */
    private static boolean checkHeader(byte[] buffer, byte type, byte version) {
        // 检查16进制ID
        if (buffer[0] != 0x49 && buffer[0] != 'I') {
            // Structured resources start with a 5-byte header: the characters 'I', 'G', 'L', then
            // a type byte and a version byte, which is why every reader starts its own data at
            // offset 5.
            return false;
        }
        if (buffer[1] != 0x47 && buffer[1] != 'G') {
            return false;
        }
        if (buffer[2] != 0x4c && buffer[2] != 'L') {
            return false;
        }
        // 检查种类编号
        if (buffer[3] != type) {
            // Any type or version byte other than the caller's constants rejects the file.
            return false;
        }
        if (buffer[4] != version) {
            return false;
        }
        return true;
    }

    /** 16bit读取函数 */
    public static final short readShort(byte[] bytes, int offset) {
        short s;
        // Big-endian: the first byte is the high one. The result is signed, so bytes 0x01 0x02
        // give 258 while 0xFF 0xFF give -1, and counts above 32767 read as negative.
        s = (short) ((((bytes[offset] & 0xFF) << 8) + (bytes[offset + 1] & 0xFF)));
        return s;
    }

    /** 32bit读取函数 */
    public static final int readInt(byte[] bytes, int offset) {
        int i;
        // Big-endian like readShort; each byte is masked so its sign bit does not spread into the
        // higher bytes when widened to int.
        i = ((bytes[offset] & 0xFF) << 24);
        i += ((bytes[offset + 1] & 0xFF) << 16);
        i += ((bytes[offset + 2] & 0xFF) << 8);
        i += (bytes[offset + 3] & 0xFF);

        return i;
    }

    /** 32bit写入函数 */
    public static final int writeInt(int value, byte[] bytes, int offset) {
        // Writes the same big-endian order readInt reads, so readInt(bytes, offset) returns value
        // after writeInt(value, bytes, offset).
        bytes[offset++] = (byte) ((value >> 24) & 0xFF);
        bytes[offset++] = (byte) ((value >> 16) & 0xFF);
        bytes[offset++] = (byte) ((value >> 8) & 0xFF);
        bytes[offset] = (byte) (value & 0xFF);
        return 4;    // byte之和
    }

    /** 读取字符串结构体资源 */
    public static boolean loadStringTable(String name) {
        // 读取字符串资源文件
        byte[] buffer = null;
        // Loads only the table of chunks; the string offsets come from loadLocale, which must run
        // before any getString call because getString reads both the offsets and the locale suffix
        // loadLocale sets.
        if (null == (buffer = readResource(name))) {
            return false;
        }
        // 读取文件头
        if (false == checkHeader(buffer, stringTableTypeId, stringTableVersion)) {
            return false;
        }
        // 认可为字符串结构体
        int offset = 5;
        // After the header come a 2-byte chunk count and, per chunk, a one-byte name length, the
        // name bytes and a 2-byte string count.
        stringChunkCount = readShort(buffer, offset);   // BE
        offset += 2;
        // 库列表的内存分配
        chunkNames = new String[stringChunkCount];
        chunkStringCounts = new short[stringChunkCount];
        chunkStringBase = new short[stringChunkCount];

        // 读取字符串库列表
        stringSlotCount = 0;
        for (int i = 0; i < stringChunkCount; i++) {
            // 库名称
            int nameLength = buffer[offset++];
            // The name is decoded with the platform's default encoding and is later joined to a
            // locale suffix to form each chunk file name.
            chunkNames[i] = new String(buffer, offset, nameLength);
            offset += nameLength;
            // 字符串条目个数
            chunkStringCounts[i] = readShort(buffer, offset);
            offset += 2;
            // 计算各区域的字符串条目偏移
            chunkStringBase[i] = stringSlotCount;
            // Global string ids run chunk after chunk: counts of 10 and 5 give bases 0 and 10 and
            // a total of 15 slots.
            stringSlotCount += chunkStringCounts[i];
        }

        // 字符串缓冲区分配
        cachedStrings = new String[stringSlotCount];
        // Both arrays are indexed by global id; the cache starts empty and the offsets stay zero
        // until loadLocale fills them.
        stringOffsets = new int[stringSlotCount];

        return true;
    }

    /** 字符串资源文件的语言区域切换 */
    public static boolean loadLocale(String localeDir) {
        byte[] buffer = null;
        int offset = 0;
        int slotIndex = 0;
        // Sized from the count loadStringTable set, so loadStringTable must have run first;
        // slotIndex walks the array in global id order across all chunks.
        int[] offsets = new int[stringSlotCount];
        // A locale file is named "<chunk>.<localeDir>". After its header it holds one 4-byte
        // offset for each string, in the same id order as chunkStringBase. The offsets replace
        // the current locale's only once every chunk has loaded.
        for (int k = 0; k < stringChunkCount; k++) {
            // 读取字符串区块文件
            String path = chunkNames[k] + "." + localeDir;
            buffer = readResource(path);
            if (null == buffer) {
                return false;
            }

            // 读取文件头
            if (false == checkHeader(buffer, stringChunkTypeId, stringTableVersion)) {
                // Chunk files carry their own type id but share the string table's version number.
                return false;
            }
            // 认可为字符串区块文件
            offset = 5;
            for (int i = 0; i < chunkStringCounts[k]; i++) {
                // 读取字符串条目的偏移
                offsets[slotIndex] = readInt(buffer, offset);
                offset += 4;
                slotIndex++;
            }
        }

        // 切换语言区域
        stringOffsets = offsets;
        // getString appends this suffix to chunk names whenever it reads string text.
        currentLocale = localeDir;
        // 清空字符串缓冲区
        clearStringCache();
        return true;
    }

    /** 获取字符串 */
    public static String getString(short id) {
        // 查缓冲区
        if (null != cachedStrings[id]) {
            // A hit needs no file access. An id past the table size throws here, before any chunk
            // search.
            return cachedStrings[id];
        }

        // 从字符串文件读取
        // 确定区块
        int k = 0;
        // Finds the chunk whose id range holds id by comparing with each chunk's end: with bases 0
        // and 10 and counts 10 and 5, id 12 fails 12 < 10 and passes 12 < 15, so k is 1.
        while (k < stringChunkCount) {
            if (id < chunkStringBase[k] + chunkStringCounts[k]) {
                break;
            }
            k++;
        }
        byte[] buffer = null;
        String path = chunkNames[k] + "." + currentLocale;
        // The whole chunk file is read for each miss and every string of that chunk is decoded
        // below, so later requests for its other ids are cache hits.
        buffer = readResource(path);

        // 读取区块全部条目
        for (int i = 0; i < chunkStringCounts[k]; i++) {
            // 条目内容
            int slot = chunkStringBase[k] + i;
            // Offsets are absolute byte positions in the chunk file; each entry there is a 2-byte
            // length in characters followed by the text, and the length is doubled because each
            // UTF-16 character takes two bytes, so 3 covers 6 bytes.
            int offset = stringOffsets[slot];

            // 字符串内容长度(byte)
            int bytesSize = (readShort(buffer, offset)) << 1;
            offset += 2;

            // UTF-16转换
            cachedStrings[slot] = decodeUtf16(buffer, offset, bytesSize);
        }

        // 返回所请求条目的内容
        return cachedStrings[id];
    }

    /** 清空字符串缓冲区 */
    private static void clearStringCache() {
        // Only the decoded text is dropped; the offsets and the chunk table stay as they are.
        for (short i = 0; i < stringSlotCount; i++) {
            cachedStrings[i] = null;
        }
    }

    /**
     * 按UTF-16LE形式转换字节列
     */
    private static String decodeUtf16(byte[] array, int offset, int byteSize) {
        StringBuffer buffer = new StringBuffer();
        int unicode = 0;
        // Each pair is read low byte first, so bytes 0x41 0x00 form U+0041, 'A'. Any U+FEFF code
        // unit is skipped wherever it appears, not only at the start.
        for (int i = offset; i < byteSize + offset; i += 2) {
            unicode = ((array[i + 1] & 0xFF) << 8);
            unicode |= (array[i + 0] & 0xFF);
            // byte order mark(BOM)
            if (unicode != 0xFEFF) {
                buffer.append((char) unicode);
            }
        }
        return buffer.toString();
    }

    /*=== 精灵和UI ===*/

    /** 初始化精灵和UI数据 */
    public static boolean initSprites(short count) {
        // Allocates tables for count sprites and restarts filling at slot 0, discarding sprites
        // loaded before. Fonts take their glyph sheets from these same slots through loadSprite,
        // so count must cover them too.
        spriteCount = count;
        sprites = new Image[spriteCount];
        frameSrcX = new short[spriteCount][];
        frameSrcY = new short[spriteCount][];
        frameWidth = new short[spriteCount][];
        frameHeight = new short[spriteCount][];
        frameOffsetX = new short[spriteCount][];
        frameOffsetY = new short[spriteCount][];
        spriteLoaded = 0;
        return true;
    }

    /** 读取精灵和UI数据 */
    public static short loadSprite(String path) {
        // 检查数据是否用完
        if (spriteLoaded >= spriteCount) {
            // Slots fill in order; once count sprites are loaded every further call fails with
            // noIndex.
            return noIndex;
        }

        // 读取UI和精灵描述文件
        byte[] buffer;
        // The description file holds the common header, a format byte compared with spriteFormat,
        // one unread byte, a one-byte image name length and the name, a 2-byte frame count and 12
        // bytes per frame.
        if (null == (buffer = readResource(path)) || null == path) {
            return noIndex;
        }
        // 读取文件头
        if (false == checkHeader(buffer, spriteTypeId, spriteVersion)) {
            return noIndex;
        }
        // 认可为精灵、UI资源格式
        int offset = 5;
        // 版本
        int version = buffer[offset++];
        // This byte is a second version check, on the layout of the data after the header.
        if (spriteFormat != version) {
            return noIndex;
        }
        // 跳过一个字节
        offset++;
        // 图片文件名称
        int nameLength = buffer[offset++];
        String imgPath = new String(buffer, offset, nameLength);
        offset += nameLength;
        // 读取图片文件
        try {
            // The image is looked up at the class-path root with a .png suffix added, so the name
            // stored in the file carries neither.
            sprites[spriteLoaded] = Image.createImage("/" + imgPath + ".png");
        } catch (Exception e) {
            // On failure spriteLoaded is not advanced, so the next call reuses the same slot.
            return noIndex;
        }

        // 读取帧图类
        short count = readShort(buffer, offset);    // BE
        offset += 2;
        // 分配坐标、尺寸数组内存空间
        frameSrcX[spriteLoaded] = new short[count];
        // Six parallel arrays per sprite, all indexed by frame number; each frame record is read
        // as six big-endian shorts in the order below.
        frameSrcY[spriteLoaded] = new short[count];
        frameWidth[spriteLoaded] = new short[count];
        frameHeight[spriteLoaded] = new short[count];
        frameOffsetX[spriteLoaded] = new short[count];
        frameOffsetY[spriteLoaded] = new short[count];

        // 读取各帧图
        for (int i = 0; i < count; i++) {
            frameSrcX[spriteLoaded][i] = readShort(buffer, offset);
            offset += 2;
            frameSrcY[spriteLoaded][i] = readShort(buffer, offset);
            offset += 2;
            frameWidth[spriteLoaded][i] = readShort(buffer, offset);
            offset += 2;
            frameHeight[spriteLoaded][i] = readShort(buffer, offset);
            offset += 2;
            frameOffsetX[spriteLoaded][i] = readShort(buffer, offset);
            offset += 2;
            frameOffsetY[spriteLoaded][i] = readShort(buffer, offset);
            offset += 2;
        }
        // Returns the slot just filled and then advances the counter, so ids run 0, 1, 2 in load
        // order.
        return spriteLoaded++;
    }

    /**
     * 绘制指定的精灵或UI
     */
    private static void drawFrame(Graphics g, short spriteIndex, short frameIndex, int x,
            int y, boolean mirrorX, boolean mirrorY) {

        // 加上偏移绘制
        ImageDraw.drawImage(g, sprites[spriteIndex],
                x + frameOffsetX[spriteIndex][frameIndex],
                y + frameOffsetY[spriteIndex][frameIndex],
                frameSrcX[spriteIndex][frameIndex],
                frameSrcY[spriteIndex][frameIndex],
                frameWidth[spriteIndex][frameIndex],
                frameHeight[spriteIndex][frameIndex],
                mirrorX, mirrorY);
    }

    /** 绘制指定的精灵或UI。带裁剪 */
    public static void drawFrameClipped(Graphics g, int clipX, int clipY, int clipW, int clipH,
            short spriteIndex, short frameIndex, int x, int y, boolean mirrorX, boolean mirrorY) {

        // Shifts the frame by its stored draw offset first, then trims the source rectangle so
        // that only the part inside the clip rectangle is drawn, moving the destination to the
        // clip edge where the left or top side is cut.
        int imgTargetX = x + frameOffsetX[spriteIndex][frameIndex];
        int imgTargetY = y + frameOffsetY[spriteIndex][frameIndex];

        int imgOffsetX = 0;
        int imgOffsetY = 0;
        int imgSubWidth = 0;
        int imgSubHeight = 0;

        // Overhang past the right clip edge shortens the width; with mirrorX the same pixel count
        // is also cut from the source start, otherwise the cut comes off the source end. For a
        // clip of 0..100, a frame at x 90 with width 20 overhangs by 10 and 10 pixels are drawn.
        if (imgTargetX + frameWidth[spriteIndex][frameIndex] > clipX + clipW) {
            imgSubWidth += (imgTargetX + frameWidth[spriteIndex][frameIndex] - clipX - clipW);
            if (mirrorX) {
                imgOffsetX += (imgTargetX + frameWidth[spriteIndex][frameIndex]
                        - clipX - clipW);
            }
        }
        // Pixels before the left edge move the destination in and, unless mirrorX takes them from
        // the right of the frame, the source start by the same amount.
        if (imgTargetX < clipX) {
            // Continuing the example with the frame at x -5 instead, 5 pixels are cut from the
            // source start, the destination becomes 0 and 15 pixels are drawn.
            if (!mirrorX) {
                imgOffsetX += (clipX - imgTargetX);
            }
            imgSubWidth += (clipX - imgTargetX);
            imgTargetX = clipX;
        }
        // Vertical clipping follows the same rules using mirrorY, the clip's top and bottom, and
        // the frame height.
        if (imgTargetY + frameHeight[spriteIndex][frameIndex] > clipY + clipH) {
            imgSubHeight += (imgTargetY + frameHeight[spriteIndex][frameIndex]
                    - clipY - clipH);
            if (mirrorY) {
                imgOffsetY += (imgTargetY + frameHeight[spriteIndex][frameIndex]
                        - clipY - clipH);
            }
        }
        if (imgTargetY < clipY) {
            if (!mirrorY) {
                imgOffsetY += (clipY - imgTargetY);
            }
            imgSubHeight += (clipY - imgTargetY);
            imgTargetY = clipY;
        }

        // A frame cut on both sides has both overhangs subtracted from its width or height.
        ImageDraw.drawImage(g, sprites[spriteIndex],
                imgTargetX,
                imgTargetY,
                frameSrcX[spriteIndex][frameIndex] + imgOffsetX,
                frameSrcY[spriteIndex][frameIndex] + imgOffsetY,
                frameWidth[spriteIndex][frameIndex] - imgSubWidth,
                frameHeight[spriteIndex][frameIndex] - imgSubHeight,
                mirrorX, mirrorY);
    }

    /** 获取精灵或UI图片的帧图类片数 */
    public static short getFrameCount(short spriteIndex) {
        // The frame count is the length of any of the six per-sprite arrays; a slot not yet loaded
        // holds null and throws here.
        return (short) frameSrcX[spriteIndex].length;
    }

    /** 获取精灵或UI的帧图宽 */
    public static short getFrameWidth(short spriteIndex, short frameIndex) {
        return frameWidth[spriteIndex][frameIndex];
    }

    /** 获取精灵或UI的帧图高 */
    public static short getFrameHeight(short spriteIndex, short frameIndex) {
        return frameHeight[spriteIndex][frameIndex];
    }

    /** 获取精灵或UI的帧图纵向偏移 */
    private static short getFrameOffsetY(short spriteIndex, short frameIndex) {
        // Height plus this offset gives the lowest row a frame reaches, which loadFont and
        // maxCharHeight use as a glyph's height.
        return frameOffsetY[spriteIndex][frameIndex];
    }

    /*=== 字体 ===*/

    /**
     * 初始化字体
     */
    public static boolean initFonts(byte totalLoadedFonts) {

        // 分配字体数据的内存空间
        // 分配字库映射表的内存空间
        // 分配精灵编号的内存空间
        fontLineHeights = new int[totalLoadedFonts];
        // Sizes per-font tables for the given count and restarts numbering at font 0; the glyph
        // sheets go through loadSprite, so initSprites must already have reserved room for them.
        fontCharMaps = new Hashtable[totalLoadedFonts];
        fontGlyphSprites 
                = new short[totalLoadedFonts][];
        // 当前字体
        currentFontId = 0;
        // 字体的类型编号
        currentFontStyle = 0;
        // 已读取的字体数
        fontCount = 0;
        return true;
    }

    /**
     * 读取字体
     */
    public static byte loadFont(String path) {
        // Returns the new font id or noIndex. Style number k of the font selects the k-th sheet
        // listed in the file, while one character map serves all sheets, so every sheet has to
        // number its glyph frames the same way.
        if (null == path) {
            return noIndex;
        }

        // 读取字体描述文件
        byte[] buffer;
        if (null == (buffer = readResource(path))) {
            return noIndex;
        }
        // 读取文件头
        if (false == checkHeader(buffer, fontTypeId, fontVersion)) {
            return noIndex;
        }

        // Layout after the header: a one-byte sheet count, each sheet's name as a length byte plus
        // bytes, a 2-byte map size, then pairs of a 2-byte character code and a 2-byte frame
        // index.
        int offset = 5;
        // 字库图片数
        int spriteNum = buffer[offset++];
        // 分配精灵编号数据的内存空间
        fontGlyphSprites[fontCount] = new short[spriteNum];

        // 字库图片路径
        for (int k = 0; k < spriteNum; k++) {
            int nameLength = buffer[offset++];
            String spritePath = new String(buffer, offset, nameLength);
            offset += nameLength;
            // 加载字库精灵和UI
            short spriteId = loadSprite(spritePath + ".spr");
            // A failing sheet aborts the font without advancing fontCount, while sheets loaded
            // before it keep their sprite slots.
            if (noIndex == spriteId) {
                // 图片失败，读取字体失败
                return noIndex;
            }
            // 计算各配置的最大行高
            short fontHeight = 0;
            short currentHeight = 0;
            // The line height is the deepest frame bottom, height plus Y offset: frames of height
            // 12 with offset 2 and height 10 with offset 5 give 15.
            for (short i = 0; i < getFrameCount(spriteId); i++) {
                currentHeight = (short) (getFrameHeight(spriteId, i) + getFrameOffsetY(spriteId, i));
                if (currentHeight > fontHeight) {
                    fontHeight = currentHeight;
                }
            }
            fontLineHeights[fontCount] = fontHeight;
            fontGlyphSprites[fontCount][k] = spriteId;
        }

        // 分配输入映射表
        short count = readShort(buffer, offset);   // BE
        offset += 2;

        // 输入映射表
        Hashtable map = new Hashtable(count);

        // Character codes are cast from 16-bit values to char, so any UTF-16 code unit can be
        // mapped.
        for (int i = 0; i < count; i++) {
            // 取得字库文字的编码
            Character key = new Character((char) readShort(buffer, offset));
            offset += 2;
            // 取得精灵编号和类型编号
            Short value = new Short(readShort(buffer, offset));
            offset += 2;

            // 保存映射关系
            map.put(key, value);
        }
        fontCharMaps[fontCount] = map;

        // Fonts are numbered in load order from 0.
        return fontCount++;
    }

    /** 设置字体类型编号 */
    public static void setFont(byte fontId, byte type) {
        // Every measuring and drawing call below reads this font and style; the text box and input
        // field call setFont themselves, so after drawing them the current font is theirs.
        currentFontId = fontId;
        currentFontStyle = type;
    }

    /** 计算给定字符的宽 */
    public static final int charWidth(char ch) {
        // Starts at -1 so that a character missing from the map, whose null lookup throws inside
        // the try, reports -1, whereas textWidthWithFont measures such a character as a space.
        short n = -1;
        try {
            Short value = (Short) fontCharMaps[currentFontId].get(new Character(ch));
            n = getFrameWidth(
                    fontGlyphSprites[currentFontId][currentFontStyle], value.shortValue());
            // Spacing is included, so the value is the advance to the next character rather than
            // the glyph width alone.
            n += charSpacing;
        } catch (Exception e) {
        }
        return n;
    }

    /** 计算字符串绘制宽 */
    public static final int textWidth(String str, int maxLength) {
        // Measures with the current font and style set by setFont.
        return textWidthWithFont(str, maxLength, currentFontId, currentFontStyle);
    }

    /** 计算给定字体和字符串的宽 */
    public static int textWidthWithFont(String str, int maxLength, byte fontId, byte type) {
        // A negative maxLength measures the whole string. Each character adds its frame width plus
        // charSpacing: widths 5 and 6 with spacing 1 give 13.
        int n = 0;
        Short value = null;
        Hashtable map = fontCharMaps[fontId];
        short sprite = fontGlyphSprites[fontId][type];
        if (0 > maxLength) {
            maxLength = str.length();
        }
        // Any exception, such as maxLength past the end of str or a font with no space glyph, ends
        // the loop and returns the width summed so far.
        try {
            for (short i = 0; i < maxLength; i++) {
                if (null == map.get(new Character(str.charAt(i)))) {
                    // 如果是未定义字符的话，替换为空白
                    value = (Short) map.get(new Character(' '));
                    n += getFrameWidth(sprite, value.shortValue());
                    n += charSpacing;
                    continue;
                }
                value = (Short) map.get(new Character(str.charAt(i)));
                n += getFrameWidth(sprite, value.shortValue());
                n += charSpacing;
            }
        } catch (Exception e) {
        }
        return n;
    }

    /** 返回字符串中字符的最大高度 */
    private static int maxCharHeight(String str) {
        // Every character must be in the current font's map, since a missing one leaves value null
        // and the unboxing throws.
        short maxHeight = 0;
        Short value = null;
        short sprite = fontGlyphSprites[currentFontId][currentFontStyle];
        short glyphId = sprite;
        Hashtable characterMap = fontCharMaps[currentFontId];

        short height = 0;
        for (int i = 0; i < str.length(); i++) {
            value = (Short) characterMap
                    .get(new Character(str.charAt(i)));
            glyphId = value.shortValue();
            height = (short) (getFrameHeight(sprite, glyphId) + getFrameOffsetY(sprite, glyphId));
            if (height > maxHeight) {
                maxHeight = height;
            }
        }
        return maxHeight;
    }

    /** 使用给定字体绘制字符串 */
    public static int drawString(Graphics g, String str, int x, int y,
            int anchor) {
        // Returns the total advance drawn, which matches textWidth of the same string when every
        // character is mapped.
        int len = 0;
        int n = 0;

        // 横向校正(0x02=居中,0x04=右对齐)
        if (0 != (0x02 & anchor)) {
            // Centering moves the start left by half the width, so a 40-pixel string centered on x
            // 100 starts at 80. Vertical placement uses the current font's line height, not the
            // string's own glyphs.
            len = textWidth(str, -1) >> 1;
            x -= len;
        } else if (0 != (0x04 & anchor)) {
            len = textWidth(str, -1);
            x -= len;
        }

        // 纵向校正(0x20=居中,0x40=下对齐)
        if (0 != (0x20 & anchor)) {
            len = getLineHeight() >> 1;
            y -= len;
        } else if (0 != (0x40 & anchor)) {
            len = getLineHeight();
            y -= len;
        }

        // 逐字绘制字符串
        for (int i = 0; i < str.length(); i++) {
            // Each character's advance comes back from drawChar, so x steps by glyph width plus
            // charSpacing.
            int width = drawChar(g, str.charAt(i), x, y);
            x += width;
            n += width;
        }
        return n;
    }

    /** 绘制字符 */
    public static final int drawChar(Graphics g, char ch, int x, int y) {
        Short value = null;
        int glyphId = 0;
        // Draws one glyph from the current font's sheet at its frame offset and returns its
        // advance.
        short sprite = fontGlyphSprites[currentFontId][currentFontStyle];

        Hashtable characterMap = fontCharMaps[currentFontId];
        // 获取字符对应的帧编号
        value = (Short) characterMap.get(new Character(ch));
        if (null != value) {
            glyphId = value.shortValue();
            // Code 32 is the space: a mapped space contributes its width but nothing is drawn.
            if (32 != ch) {
                drawFrame(g, sprite, (short) glyphId, x, y, false, false);
            }
        } else {
            // 如果是未定义字符的话，替换为空白文字
            value = (Short) characterMap.get(new Character(' '));
            // An unmapped character is not drawn and advances by the space glyph's width; a font
            // with no space glyph throws here.
            glyphId = value.shortValue();
        }
        return getFrameWidth(sprite, (short) glyphId) + charSpacing;
    }

    /** 返回字体的行高 */
    public static int getLineHeight() {
        return getLineHeightOf(currentFontId);
    }

    /** 返回字体的行高 */
    public static int getLineHeightOf(int fontID) {
        // Value computed by loadFont from that font's frames; the text box line step adds
        // defaultLineGap to it.
        return fontLineHeights[fontID];
    }

    /** 按宽度截短字符串 */
    public static void truncateText(String str, StringBuffer out, int width, String omit) {
        // Writes into out either the whole string, when it fits width, or the longest prefix whose
        // width leaves room for omit, followed by omit. All measuring uses the current font.
        out.delete(0, out.length());
        String cache = null;
        int length = str.length();
        if (textWidth(str, length) <= width) {
            out.append(str);
            return;
        }
        int omitWidth = 0;
        if (null != omit) {
            omitWidth = textWidth(omit, -1);
        }
        for (int k = 0; k < length; k++) {
            cache = out.toString();
            int ch = charWidth(str.charAt(k));
            // Each step measures the prefix built so far plus the next character: with width 50
            // and an omit 9 pixels wide, characters are added while the total stays within 41.
            if (textWidth(cache, out.length()) + ch > width - omitWidth) {
                break;
            }
            out.insert(out.length(), str.charAt(k));
        }
        if (null != omit) {
            out.append(omit);
        }
    }

    /*=== 文本字符串:Str/AnmStr ===*/

    /**
     * 初始化动画字符串图片数据
     */
    public static boolean initAnimations(byte totalLoadedAnimations) {

        // 准备文字格式内存
        animTicksPerFrame 
                = new short[totalLoadedAnimations];
        // Sizes the per-animation tables for the given count; animCursor gets two shorts per
        // animation, the tick within the keyframe and the keyframe index.
        animFrames = new short[totalLoadedAnimations][];
        animOffsetX 
                = new short[totalLoadedAnimations][];
        animOffsetY 
                = new short[totalLoadedAnimations][];
        animCursor 
                = new short[totalLoadedAnimations][2];

        animCapacity = totalLoadedAnimations;
        // 已读取的字符串数
        animCount = 0;

        return true;
    }

    /** 读取动画字符串(AnmStr)图片数据 */
    public static short loadAnimation(String path) {
        // 检查数据是否用完
        if (animCount >= animCapacity) {
            // Slots fill in order up to the count given to initAnimations.
            return noIndex;
        }

        // 读取文件
        byte[] buffer = readResource(path);
        if (null == buffer) {
            return noIndex;
        }
        // 读取文件头
        if (false == checkHeader(buffer, animTypeId, animVersion)) {
            return noIndex;
        }

        // 认可为动画字符串(TextBox)
        int offset = 5;
        // 总持续时间
        int totalDuration = readInt(buffer, offset);
        // Layout after the header: a 4-byte total duration, a 2-byte keyframe count, then per
        // keyframe a frame index, an X offset and a Y offset, two bytes each.
        offset += 4;
        // 关键帧总数
        short keyframeCount = readShort(buffer, offset);
        // Ticks per keyframe are the total duration divided by keyframeCount * 66, truncated: 1320
        // over 4 keyframes gives 1320 / 264 = 5. A keyframe count of 0 makes that division throw,
        // and a duration below keyframeCount * 66 gives 0 ticks.
        offset += 2;
        // 每个关键帧的持续帧数
        animTicksPerFrame[animCount] = (short) (totalDuration / (keyframeCount * 66));
        // 设置动画播放起始点编号
        // 设置当前动画的播放关键帧
        animCursor[animCount][0]
                = animCursor[animCount][1] = 0;
        // 分配各关键帧的精灵编号数组的内存空间
        // 分配各关键帧的帧图数的内存空间(X/Y)
        animFrames[animCount] = new short[keyframeCount];
        animOffsetX[animCount] = new short[keyframeCount];
        animOffsetY[animCount] = new short[keyframeCount];
        // 读取关键帧数据
        for (short k = 0; k < keyframeCount; k++) {
            // 精灵编号
            animFrames[animCount][k] = readShort(buffer, offset);
            offset += 2;

            // 绘制偏移X
            animOffsetX[animCount][k] = readShort(buffer, offset);
            offset += 2;

            // 绘制偏移Y
            animOffsetY[animCount][k] = readShort(buffer, offset);
            offset += 2;
        }
        // Returns the new animation's id, counting from 0.
        return animCount++;
    }

    /** 获取动画字符串播放时间 */
    public static short getTotalTicks(short animId) {
        // Ticks per keyframe times the keyframe count: 5 ticks and 4 keyframes give 20.
        return (short) (animTicksPerFrame[animId] * animFrames[animId].length);
    }

    /**
     * 返回指定动画字符串在指定计时的关键帧编号
     */
    private static short frameIndexAt(short animId, int timer) {
        // 播放时间位置
        short length = getTotalTicks(animId);
        // 当前时间位置反映的关键帧编号
        short frameIndex = (short) (animFrames[animId].length
                * (timer % length) / length);
        // Maps a timer onto the loop: with 4 keyframes and a length of 20, timer 27 wraps to 7 and
        // selects keyframe 4 * 7 / 20 = 1. A length of 0 makes the modulo throw.
        return frameIndex;
    }

    /** 动画字符串的播放一计时 */
    public static short nextAnimTick(short animId) {
        // Advances the animation's shared cursor by one tick and returns its position in the loop.
        // With 5 ticks per keyframe and 4 keyframes, a cursor at tick 4 of keyframe 1 moves to
        // tick 0 of keyframe 2 and returns 10; after the last keyframe it wraps to keyframe 0.
        short[] parts = animCursor[animId];
        // 帧计数加一
        parts[0]++;
        // 每个关键帧的持续帧数
        if (animTicksPerFrame[animId] <= parts[0]) {
            parts[0] = 0;
            // 下一关键帧
            parts[1]++;
            if (animFrames[animId].length <= parts[1]) {
                // 回到初始位置
                parts[1] = 0;
            }
        }
        // 返回当前计时
        return (short) (parts[1] * animTicksPerFrame[animId] + parts[0]);
    }

    /** 绘制动画字符串 */
    public static void drawAnimation(Graphics g, int clipX, int clipY,
            int clipW, int clipH, short animId, short spriteId, int timer,
            int offsetX, int offsetY) {
        // 字符串不使用
        if (-1 == spriteId) {
            // -1 marks that no sprite is assigned, and nothing is drawn.
            return;
        }
        // 该关键帧的ID
        short frameId;
        // 指定时刻的帧和动画字符串
        if (-1 < timer) {
            // A timer of 0 or more picks the keyframe from that time alone; a negative timer uses
            // the keyframe nextAnimTick last reached.
            frameId = frameIndexAt(animId, timer);
        } else {
            // Stored keyframe values are frame indexes into whichever sprite is passed as
            // spriteId, so the same animation can be drawn from different sheets.
            frameId = animCursor[animId][1];
        }
        // 绘制精灵
        drawFrameClipped(g, clipX, clipY, clipW, clipH,
                spriteId,
                animFrames[animId][frameId],
                offsetX + animOffsetX[animId][frameId], 
                offsetY + animOffsetY[animId][frameId], 
                false, false);
    }

    /** 上滚 */
    public static void scrollUp() {
        // Clamped at the first line.
        scrollTop--;
        if (0 > scrollTop) {
            scrollTop = 0;
        }
    }

    /** 下滚 */
    public static void scrollDown() {
        // Keeps the last visible line within the text: with 10 lines and 4 visible, scrollTop
        // stops at 6.
        scrollTop++;
        if ((scrollTop + visibleLines) > maxScroll) {
            scrollTop = (short) (maxScroll - visibleLines);
        }
    }

    /** 是否可向上滚动 */
    public static boolean canScrollUp() {
        boolean b = true;
        if (0 == scrollTop) {
            b = false;
        }
        return b;
    }

    /**
     * Equality is exactly the bottom position that scrollDown clamps to.
     */
    public static boolean canScrollDown() {
        boolean b = true;
        if ((scrollTop + visibleLines) == maxScroll) {
            b = false;
        }
        return b;
    }

    /**
     * Size and style are applied on every call, but the line buffers are allocated only on the
     * first one, so a later call's maxLines is ignored. wrapLines uses one extra entry for the end
     * of the text, so maxLines must exceed the number of lines by one.
     */
    public static boolean initTextBox(byte fontId, byte type, short boxWidth,
            short boxHeight, short maxLines) {
        // 设置文本框高宽
        setBoxSize(boxWidth, boxHeight);
        // 设定文本框字体
        setBoxStyle(fontId, type);

        if (null != lineStarts) {
            return true;
        }

        // 准备内存
        lineBuffer = new StringBuffer(64);
        lineStarts = new int[maxLines];
        lineCount = 0;

        return true;
    }

    /** 设置文本框高宽 */
    public static void setBoxSize(short width, short height) {
        boxWidth = width;
        boxHeight = height;
    }

    /** 设定文本框样式 */
    public static void setBoxStyle(byte fontId, byte type) {
        boxFontId = fontId;
        boxFontStyle = type;
        // The line step is the font's line height plus defaultLineGap, so the font must already be
        // loaded; a line height of 12 gives 13.
        lineStep = (short) (getLineHeightOf(fontId) + defaultLineGap);
    }

    /** 设置对齐方式 */
    public static void setAlign(byte align) {
        // The low nibble picks horizontal placement, 0x01 left, 0x02 center, 0x04 right; the high
        // nibble picks vertical, 0x10 top, 0x20 center, 0x40 bottom, as alignX and alignY read
        // them.
        alignFlags = align;   // 对齐方向
    }

    /** 设置文本并分行 */
    public static boolean setText(String str) {
        // Wraps before storing, using the current box width and box font. When wrapping runs out
        // of line slots false is returned, yet the text is still stored and laid out with the
        // lines recorded so far.
        boolean b = wrapLines(str, boxWidth);
        text = str;
        layoutText();
        return b;
    }

    /** 获取文本框高 */
    public static short getBoxHeight() {
        return boxHeight;
    }

    /** 返回文本高 */
    public static short getContentHeight() {
        // After layout this is the height of the visible lines when the text overflows the box,
        // not the full text height.
        return contentHeight;
    }

    /** 获取文本行高 */
    public static short getLineStep() {
        return lineStep;
    }

    public static void drawText(Graphics g, short x, short y) {
        // Draws without an image, so lines that begin with an image placeholder are drawn as plain
        // text.
        drawTextWithImage(g, x, y, null);
    }

    /** 绘制文本框 */
    public static void drawTextWithImage(Graphics g, short x, short y, Image image) {
        // maxScroll is negative only when wrapping recorded no line start, leaving nothing to
        // draw.
        if (0 > maxScroll) {
            return;
        }

        // Switches the current font to the box font, which stays selected after drawing.
        setFont(boxFontId, boxFontStyle);
        // 对齐
        int align = alignFlags & 0xF;
        int vAlign = alignFlags & 0xF0;
        int gap = 0;
        // Vertical alignment uses contentHeight, the height of the visible lines, so a short text
        // can be centered or pushed to the bottom of the box.
        int lineY = alignY(y, boxHeight, contentHeight, vAlign);
        // 显示的最后一行
        int lastLine = visibleLines + scrollTop;
        for (int walk = scrollTop; walk < lastLine; walk++) {
            // 行首~行尾
            int pos = lineStarts[walk];
            // The next line's start is this line's end; wrapLines stores one extra start at the
            // end of the text so the last line has one too.
            int pos_last = lineStarts[walk + 1];
            // A trailing '~' or space is the break character that ended this line, so it is left
            // out of what gets drawn. An empty line has none.
            boolean ret = (pos < pos_last && (' ' == text.charAt(pos_last - 1)
                    || '~' == text.charAt(pos_last - 1)));
            if (ret) {
                pos_last--;
            }
            // A line left empty after dropping its break character still takes one line step.
            if (pos_last <= pos) {
                lineY += lineStep;
                continue;
            }
            // A line starting with '%i' and a digit is an image placeholder of the form
            // insertImageTag writes; the digit tells how many lines below the image top this line
            // lies. When the third character is not a digit nothing is drawn for the line and
            // lineY does not move.
            if (null != image
                    && '%' == text.charAt(pos)
                    && 'i' == text.charAt(pos + 1)) {
                char digit = text.charAt(pos + 2);
                if ('0' <= digit && '9' >= digit) {
                    // 画像描画
                    int image_y = lineY;
                    ret = (0 < image.getHeight() % lineStep);
                    // The number of lines the image covers, rounded up: height 25 with a step of
                    // 10 gives 3.
                    int imageLines = image.getHeight() / lineStep + (ret ? 1 : 0);
                    // 偏移检测
                    int offset = Integer.parseInt(text.substring(pos + 2, pos + 3));
                    // Moving up by the digit's lines puts the image top where its '%i0' line would
                    // be, so an image scrolled partly above the box is drawn from its true
                    // position and then cut at the box top.
                    image_y -= lineStep * (offset);
                    int image_x = x;
                    // 横位置计算
                    gap = 0;
                    // Horizontal placement follows the box's own alignment bits; left alignment or
                    // no bits leave the image at x.
                    if (0 != (align & 0x02)) {
                        // 中摆
                        gap = (boxWidth - image.getWidth() >> 1);
                    } else if (0 != (align & 0x04)) {
                        // 右摆
                        gap = (boxWidth - image.getWidth());
                    }
                    image_x += gap;
                    int cutX = 0;
                    int cutY = 0;
                    int cutWidth = 0;
                    int cutHeight = 0;
                    // 盒偏移检测
                    if (image_x + image.getWidth() > x + boxWidth) {
                        cutWidth += (image_x + image.getWidth() 
                                - x - boxWidth);
                    }
                    if (image_x < x) {
                        cutX += (x - image_x);
                        cutWidth += (x - image_x);
                        image_x = x;
                    }
                    if (image_y + image.getHeight() > y + boxHeight) {
                        cutHeight += (image_y + image.getHeight() 
                                - y - boxHeight);
                    }
                    if (image_y < y) {
                        cutY += (y - image_y);
                        cutHeight += (y - image_y);
                        image_y = y;
                    }
                    ImageDraw.drawImage(g, image,
                            image_x, image_y,
                            cutX, cutY,
                            image.getWidth() - cutWidth,
                            image.getHeight() - cutHeight,
                            false, false);
                    // 根据图像占据高调整坐标
                    walk += imageLines - offset - 1;
                    // walk skips the rest of the image's placeholder lines and lineY their height:
                    // for an image of 3 lines drawn from its '%i1' line, walk skips one more line
                    // and lineY moves 20 for a step of 10.
                    lineY += lineStep * (imageLines - offset);
                }
            } else {
                // 行缓冲区
                lineBuffer.delete(0, lineBuffer.length());
                // The substring ends before any break character removed above.
                lineBuffer.append(text.substring(pos, pos_last));
                // 去掉行首空白
                while (lineBuffer.length() > 0 && lineBuffer.charAt(0) == ' ') {
                    lineBuffer.delete(0, 1);
                }
                // 计算行首
                int lineX = alignX(x, boxWidth, (short) textWidth(lineBuffer
                        .toString(), -1), align);
                // 绘制
                drawString(g, lineBuffer.toString(), lineX, lineY, 0);
                // 添加Y位置
                lineY += lineStep;
            }
        }
    }

    /**
     * Derives the scroll limits from the wrap result: lineCount - 1 text lines, since the last
     * start marks the end. With 12 lines, a step of 10 and a box height of 55, the 120-pixel text
     * exceeds the box, so 5 lines are visible and contentHeight becomes 50. Scrolling restarts at
     * the top.
     */
    private static void layoutText() {
        // 初始化参数
        maxScroll = (short) (lineCount - 1);
        contentHeight = (short) (maxScroll * lineStep);
        // 显示行数
        visibleLines = maxScroll;
        // 滚动用偏移
        scrollTop = 0;
        if (contentHeight > boxHeight) {
            visibleLines = (short) (boxHeight / lineStep);
            contentHeight = (short) (visibleLines * lineStep);
        }
    }

    /** 设置字符串折行起始点 */
    private static boolean wrapLines(String str, short maxWidth) {
        // Records the start offset of each line in lineStarts using the box font's character
        // widths and finishes with the end offset of the text; returns false as soon as lineStarts
        // is full.
        int pos = 0;
        int spacePos = -1;
        lineCount = 0;
        if (!addLineBreak(0)) {
            return false;
        }

        char ch = 0;
        int currentWidth = 0;
        int c_width = 0;
        // The box font is selected here because charWidth reads the current font.
        setFont(boxFontId, boxFontStyle);
        // 逐字处理到字符串末尾
        while (str.length() > pos) {
            ch = str.charAt(pos);
            // 换行符检查
            if (ch == '~') {
                // 强制换行
                currentWidth = 0;
                // 下一个字符
                pos++;
                if (!addLineBreak(pos)) {
                    return false;
                }
                // 清除空白位置
                spacePos = -1;
            } else {
                // 字体单位长度取得
                c_width = charWidth(ch);
                currentWidth += c_width;
                // 换行检查
                if (ch == ' ') {
                    spacePos = pos;
                    // A space that is the first character of a line takes no width, so wrapped
                    // lines do not start with a blank.
                    if (currentWidth == c_width) {
                        currentWidth = 0;
                    }
                }
                // On reaching maxWidth the line breaks after the last space seen, and pos rewinds
                // to just past it so the words after it are measured again on the new line. With
                // no space the current character is not consumed and starts the next line: with
                // 6-pixel advances and a width of 30, 'abcdefg' breaks before 'e'.
                if (currentWidth >= maxWidth) {
                    currentWidth = 0;
                    if (spacePos != -1) {
                        pos = spacePos + 1;
                        if (!addLineBreak(pos)) {
                            return false;
                        }
                        spacePos = -1;
                    } else {
                        // A negative maxWidth records the break one character earlier.
                        if (0 > maxWidth) {
                            if (!addLineBreak(pos - 1)) {
                                return false;
                            }
                        } else {
                            // A single character that alone reaches maxWidth breaks at the same
                            // pos on every pass, so starts repeat until lineStarts fills and false
                            // is returned.
                            if (!addLineBreak(pos)) {
                                return false;
                            }
                        }
                    }
                } else {
                    // Only a character that fits advances pos.
                    pos++;
                }
            }
        }

        // 添加剩余部分
        if (!addLineBreak(pos)) {
            return false;
        }
        return true;
    }

    /**
     * Appends one start offset; false means lineStarts is full, with lineCount equal to its
     * length.
     */
    private static boolean addLineBreak(int pos) {
        // 缓冲区已满
        if (lineCount >= lineStarts.length) {
            return false;
        }
        // 设置新的开始位置
        lineStarts[lineCount] = pos;
        lineCount++;
        return true;
    }

    /** x轴对齐 */
    private static short alignX(short pos, short totalWidth, short elementWidth, int align) {
        // Values other than 0x02 and 0x04, including 0x01 and 0, leave pos unchanged.
        switch (align) {
            case 0x01:
                // Left-aligned
                break;
            case 0x02:
                // Center-aligned
                pos += (totalWidth - elementWidth) >> 1;
                break;
            case 0x04:
                // Right-aligned
                pos += totalWidth - elementWidth;
        }
        return pos;
    }

    /** 纵向对齐 */
    private static short alignY(short pos, short totalHeight, short elementHeight, int vAlign) {
        // With a box height of 55 and content of 50, bottom alignment adds 5 and center adds 2.
        // Top alignment, and bottom alignment of content at least as tall as the box, leave pos
        // unchanged; the 0x10 case falls into 0x40 only to meet the same test.
        switch (vAlign) {
            case 0x10:
                // Top-aligned
                if (elementHeight < totalHeight) {
                    break;
                }
            case 0x40:
                // Bottom-aligned
                if (elementHeight < totalHeight) {
                    pos += totalHeight - elementHeight;
                }
                break;
            case 0x20:
                // Center-aligned
                pos += (totalHeight - elementHeight) >> 1;
                break;
        }
        return pos;
    }

    /**
     * Replaces the first '%n' tag for the given number with str, skipping matches that continue
     * with another digit: in 'a %12 b %1', number 1 passes over '%12' and replaces the final '%1'.
     * Returns false when no such tag is left.
     */
    public static boolean replacePlaceholder(StringBuffer text, int replace, String str) {
        String tag = "%" + replace;
        int i = text.toString().indexOf(tag);
        // "%1" is not the start of "%12"
        while (-1 != i && i + tag.length() < text.length()
                && Character.isDigit(text.charAt(i + tag.length()))) {
            // Searching on from i + 1 still finds the next occurrence when tags sit next to each
            // other.
            i = text.toString().indexOf(tag, i + 1);
        }
        if (-1 == i) {
            return false;
        }
        text.delete(i, i + tag.length());
        text.insert(i, str);
        return true;
    }

    /**
     * Expands the first '%i' into one forced-break line per image row, so wrapLines gives each
     * placeholder its own line for drawTextWithImage to find. With an image 25 high and
     * tempLineStep 10, 'ab%icd' becomes 'ab~%i0~%i1~%i2~cd'. tempLineStep must equal the box line
     * step so both methods count the same number of lines.
     */
    public static boolean insertImageTag(StringBuffer text, Image image, int tempLineStep) {
        if (null == image) {
            return false;
        }
        int n = text.toString().indexOf("%i");
        if (-1 == n) {
            return false;
        }
        // 计算图像占据的行数
        boolean ret = (0 < image.getHeight() % tempLineStep);
        int h = image.getHeight() / tempLineStep + (ret ? 1 : 0);
        text.insert(n, '~');
        // n now points just past the original '%i', where the row number goes.
        n += 3;
        text.insert(n++, '0');
        text.insert(n++, '~');
        // 填充图像占位行
        for (int i = 1; i < h; i++) {
            text.insert(n++, '%');
            text.insert(n++, 'i');
            // insert with an int writes its decimal digits.
            text.insert(n++, i);
            text.insert(n++, '~');
        }
        return true;
    }

    /*=== 输入框 ===*/

    /**
     * 初始化各个字符表，放到这里
     */
    private static boolean initCharTables() {
        // 初始化输入映射表
        keyCharsMulti = new Hashtable(11);
        // Three tables keyed by the Integer value of the key's character, each mapping to the
        // characters repeated presses cycle through.
        keyCharsLower = new Hashtable(8);
        keyCharsDigit = new Hashtable(9);
        if (null == keyCharsMulti || null == keyCharsLower
                || null == keyCharsDigit) {
            // 内存分配失败
            keyCharsMulti = null;
            keyCharsLower = null;
            keyCharsDigit = null;
            return false;
        }

        // 数字1多字符
        char[] ckey = new char[12];
        // Key '1' cycles through its digit and punctuation; keys '2' to '9' give uppercase letters
        // followed by their digit, '#' a space, and '0' a plus sign then '0'.
        ckey[0] = '1';
        ckey[1] = '.';
        ckey[2] = ',';
        ckey[3] = '-';
        ckey[4] = '_';
        ckey[5] = '?';
        ckey[6] = '!';
        ckey[7] = '@';
        ckey[8] = ':';
        ckey[9] = ';';
        ckey[10] = '(';
        ckey[11] = ')';

        keyCharsMulti.put(new Integer('1'), ckey);
        // 数字2多字符
        ckey = new char[4];
        ckey[0] = 'A';
        ckey[1] = 'B';
        ckey[2] = 'C';
        ckey[3] = '2';
        keyCharsMulti.put(new Integer('2'), ckey);
        // 数字3多字符
        ckey = new char[4];
        ckey[0] = 'D';
        ckey[1] = 'E';
        ckey[2] = 'F';
        ckey[3] = '3';
        keyCharsMulti.put(new Integer('3'), ckey);
        // 数字4多字符
        ckey = new char[4];
        ckey[0] = 'G';
        ckey[1] = 'H';
        ckey[2] = 'I';
        ckey[3] = '4';
        keyCharsMulti.put(new Integer('4'), ckey);
        // 数字5多字符
        ckey = new char[4];
        ckey[0] = 'J';
        ckey[1] = 'K';
        ckey[2] = 'L';
        ckey[3] = '5';
        keyCharsMulti.put(new Integer('5'), ckey);
        // 数字6多字符
        ckey = new char[4];
        ckey[0] = 'M';
        ckey[1] = 'N';
        ckey[2] = 'O';
        ckey[3] = '6';
        keyCharsMulti.put(new Integer('6'), ckey);
        // 数字7多字符
        ckey = new char[5];
        ckey[0] = 'P';
        ckey[1] = 'Q';
        ckey[2] = 'R';
        ckey[3] = 'S';
        ckey[4] = '7';
        keyCharsMulti.put(new Integer('7'), ckey);
        // 数字8多字符
        ckey = new char[4];
        ckey[0] = 'T';
        ckey[1] = 'U';
        ckey[2] = 'V';
        ckey[3] = '8';
        keyCharsMulti.put(new Integer('8'), ckey);
        // 数字9多字符
        ckey = new char[5];
        ckey[0] = 'W';
        ckey[1] = 'X';
        ckey[2] = 'Y';
        ckey[3] = 'Z';
        ckey[4] = '9';
        keyCharsMulti.put(new Integer('9'), ckey);
        // "#"键多字符
        ckey = new char[1];
        ckey[0] = ' ';   // 空格
        keyCharsMulti.put(new Integer('#'), ckey);
        // 数字0多字符
        ckey = new char[2];
        ckey[0] = '+';     //プラス
        ckey[1] = '0';
        keyCharsMulti.put(new Integer('0'), ckey);

        // 数字2小写字符
        ckey = new char[4];
        // The lowercase table covers only keys '2' to '9'; getCharsForKey falls back to the
        // multi-character table for the other keys.
        ckey[0] = 'a';
        ckey[1] = 'b';
        ckey[2] = 'c';
        ckey[3] = '2';
        keyCharsLower.put(new Integer('2'), ckey);
        // 数字3小写字符
        ckey = new char[4];
        ckey[0] = 'd';
        ckey[1] = 'e';
        ckey[2] = 'f';
        ckey[3] = '3';
        keyCharsLower.put(new Integer('3'), ckey);
        // 数字4小写字符
        ckey = new char[4];
        ckey[0] = 'g';
        ckey[1] = 'h';
        ckey[2] = 'i';
        ckey[3] = '4';
        keyCharsLower.put(new Integer('4'), ckey);
        // 数字5小写字符
        ckey = new char[4];
        ckey[0] = 'j';
        ckey[1] = 'k';
        ckey[2] = 'l';
        ckey[3] = '5';
        keyCharsLower.put(new Integer('5'), ckey);
        // 数字6小写字符
        ckey = new char[4];
        ckey[0] = 'm';
        ckey[1] = 'n';
        ckey[2] = 'o';
        ckey[3] = '6';
        keyCharsLower.put(new Integer('6'), ckey);
        // 数字7小写字符
        ckey = new char[5];
        ckey[0] = 'p';
        ckey[1] = 'q';
        ckey[2] = 'r';
        ckey[3] = 's';
        ckey[4] = '7';
        keyCharsLower.put(new Integer('7'), ckey);
        // 数字8小写字符
        ckey = new char[4];
        ckey[0] = 't';
        ckey[1] = 'u';
        ckey[2] = 'v';
        ckey[3] = '8';
        keyCharsLower.put(new Integer('8'), ckey);
        // 数字9小写字符
        ckey = new char[5];
        ckey[0] = 'w';
        ckey[1] = 'x';
        ckey[2] = 'y';
        ckey[3] = 'z';
        ckey[4] = '9';
        keyCharsLower.put(new Integer('9'), ckey);

        // 数字1数字
        ckey = new char[1];
        // The digit table gives each of '0' to '9' just its own digit, so handleKey commits these
        // at once as single-choice keys.
        ckey[0] = '1';
        keyCharsDigit.put(new Integer('1'), ckey);
        // 数字2数字
        ckey = new char[1];
        ckey[0] = '2';
        keyCharsDigit.put(new Integer('2'), ckey);
        // 数字3数字
        ckey = new char[1];
        ckey[0] = '3';
        keyCharsDigit.put(new Integer('3'), ckey);
        // 数字4数字
        ckey = new char[1];
        ckey[0] = '4';
        keyCharsDigit.put(new Integer('4'), ckey);
        // 数字5数字
        ckey = new char[1];
        ckey[0] = '5';
        keyCharsDigit.put(new Integer('5'), ckey);
        // 数字6数字
        ckey = new char[1];
        ckey[0] = '6';
        keyCharsDigit.put(new Integer('6'), ckey);
        // 数字7数字
        ckey = new char[1];
        ckey[0] = '7';
        keyCharsDigit.put(new Integer('7'), ckey);
        // 数字8数字
        ckey = new char[1];
        ckey[0] = '8';
        keyCharsDigit.put(new Integer('8'), ckey);
        // 数字9数字
        ckey = new char[1];
        ckey[0] = '9';
        keyCharsDigit.put(new Integer('9'), ckey);
        // 数字0数字
        ckey = new char[1];
        ckey[0] = '0';
        keyCharsDigit.put(new Integer('0'), ckey);

        return true;
    }

    /**
     * Mode 0 takes lowercase sets for '2' to '9', mode 3 the digit sets for '0' to '9', and any
     * other mode the uppercase sets; keys outside those ranges use the multi-character table in
     * every mode. '*' has no entry in any table and gives null.
     */
    private static char[] getCharsForKey(int key, byte mode) {
        char[] ckey = null;
        if (0 == mode) {
            // 小写
            switch (key) {
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    ckey = (char[]) keyCharsLower.get(new Integer(key));
                    break;
                default:
                    ckey = (char[]) keyCharsMulti.get(new Integer(key));
            }
        } else if (3 == mode) {
            // 数字
            switch (key) {
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    ckey = (char[]) keyCharsDigit.get(new Integer(key));
                    break;
                default:
                    ckey = (char[]) keyCharsMulti.get(new Integer(key));
            }
        } else {
            // 大写
            ckey = (char[]) keyCharsMulti.get(new Integer(key));
        }
        return ckey;
    }

    /**
     * 初始化输入框
     */
    public static final boolean initInputField(byte fontId, byte fontStyle, byte count,
            short maxLength, short width) {
        // Sets the multi-tap timeout to 1200 in the units of the el_time passed to drawInputField,
        // and gives every field the same maximum length and display width.
        repeatDelay = 1200;
        fieldCount = count;
        activeField = 0;
        cursorPos = 0;
        cursorMode = 0;
        lastKey = -1;
        // 0xFFFFFFFF is -1 as an int, the white value the cursor color uses.
        cursorColor = 0xFFFFFFFF;
        maxFieldLen = maxLength;
        // 输入框字段文字内存
        fieldText = new StringBuffer[count];
        // 输入框表示文字内存
        fieldDisplay = new StringBuffer[count];
        // 输入框字段宽度内存
        fieldWidth = new short[count];
        fieldScrollX = new short[count];
        fieldVisibleLen = new short[count];
        for (int i = 0; i < count; i++) {
            fieldText[i] = new StringBuffer(maxLength);
            fieldDisplay[i] = new StringBuffer(maxLength);
            fieldWidth[i] = width;
            fieldScrollX[i] 
                    = fieldVisibleLen[i] = 0;
        }
        setInputFont(fontId, fontStyle);

        // The key tables are rebuilt on every initialisation.
        if (false == initCharTables()) {
            return false;
        }
        return true;
    }

    /**
     * 设置输入框字体
     */
    private static boolean setInputFont(byte fontId, byte fontStyle) {
        inputFontId = fontId;
        inputFontStyle = fontStyle;
        return true;
    }

    /** 获取输入框字符串 */
    public static final void appendField(StringBuffer out, int fieldID) {
        // Copies the committed field text; an empty field appends nothing.
        if (0 < fieldText[fieldID].length()) {
            // 文字记录
            out.append(fieldText[fieldID].toString());
        }
    }

    /**
     * 返回当前输入字段
     */
    public static final byte getActiveField() {
        return activeField;
    }

    /**
     * 设置当前输入字段
     */
    public static final void setActiveField(int fieldID) {
        // Out-of-range ids are ignored. The cursor moves to the end of the chosen field, and a
        // pending multi-tap character in the old field stays in its text as it is.
        if (0 <= fieldID && fieldCount > fieldID) {
            activeField = (byte) fieldID;
            cursorPos = (short) fieldText[fieldID].length();
            lastKey = -1;
            cursorMode = 0;
        }
    }

    /** 设置默认文字列 */
    public static final void setFieldText(String str, int fieldID) {
        fieldText[fieldID].delete(0, fieldText[fieldID].length());
        fieldText[fieldID].append(str);
        // 光标位置对应字符串结构体的长度
        if (activeField == fieldID) {
            cursorPos = (short) fieldText[fieldID].length();
        }
        // The display window is set to end at the last character: fieldVisibleLen marks that end
        // and trimFromStart returns how many leading characters must be hidden to fit the width.
        fieldVisibleLen[fieldID] 
                = (short) fieldText[fieldID].length();
        
        fieldScrollX[fieldID] 
                = trimFromStart(fieldText[fieldID], fieldDisplay[fieldID], 
                fieldWidth[fieldID], 
                fieldVisibleLen[fieldID], 
                inputFontId, inputFontStyle);
        // Pending multi-tap state is dropped because the text it pointed into has been replaced.
        cursorMode = 0;
        lastKey = -1;
    }

    /** 字段清除 */
    public static final void clearField(int fieldID) {
        fieldText[fieldID].delete(0, 
                fieldText[fieldID].length());
        fieldDisplay[fieldID].delete(0, fieldDisplay[fieldID].length());
        if (activeField == fieldID) {
            cursorPos = 0;
        }
        // Both window values are character counts, and an empty field shows from 0 to 0.
        fieldScrollX[fieldID] 
                = fieldVisibleLen[fieldID] = 0;
        cursorMode = 0;
        lastKey = -1;
    }

    /** 设置字段显示宽 */
    public static final void setFieldWidth(short width, int fieldID) {
        fieldWidth[fieldID] = width;
    }

    /** 设置大小写模式 */
    public static final void setCaseMode(byte mode) {
        // Values outside 0..3 leave the mode unchanged.
        switch (mode) {
            case 0: // 小写
            case 1: // 大写
            case 2: // アスキー
            case 3: // 数字
                caseMode = mode;
                break;
            default:
                // 不纳入指定常数
                break;
        }
    }

    /**
     * 输入框处理
     */
    public static final void drawInputField(Graphics g, int el_time, int fieldID, int x,
            int y) {
        // Called once per frame with the elapsed time: draws the field, advances the key timer and
        // cursor blink only for the active field, and commits a pending multi-tap character once
        // the timer passes repeatDelay.
        drawFieldLine(g, fieldID, x, y);
        if (activeField == fieldID) {
            holdTimer += el_time;
            drawCursor(g, el_time, x, y);
        }
        switch (cursorMode) {
            case 0:
                // With no pending character the timer is only wrapped back so that it stays
                // bounded.
                if (repeatDelay < holdTimer) {
                    holdTimer -= repeatDelay;
                }
                break;
            case 1:
                // Committing moves the cursor past the character already in the text. With el_time
                // 50 and repeatDelay 1200, 25 frames without a key press pass 1200 and commit;
                // handleKey resets the timer on each press.
                if (repeatDelay < holdTimer) {
                    // 超时后确定当前字符
                    cursorPos++;
                    lastKey = -1;
                    cursorMode = 0;
                    holdTimer -= repeatDelay;
                }
                break;
        }
    }

    /**
     * 绘制光标
     */
    private static final void drawCursor(Graphics g, int el_time, int x0,
            int y) {
        int cx = 0;
        blinkTimer += el_time;
        // The cursor shows while the blink timer is below 400 and hides from 400 to 800, after
        // which the timer wraps.
        if (blinkTimer < 400) {
            setFont(inputFontId, inputFontStyle);
            // The cursor x is the width of the displayed characters before it; cursorPos minus
            // fieldScrollX turns the text index into an index in the display buffer, which begins
            // at fieldScrollX. The line sits one pixel left of the next character.
            cx = x0 + textWidth(
                    fieldDisplay[activeField].toString(), 
                    cursorPos - fieldScrollX[activeField]) - 1;
            // 光标颜色设置
            g.setColor(cursorColor);
            g.drawLine(cx, y, cx, y + getLineHeight() - 1);
        }
        if (blinkTimer > 800) {
            blinkTimer -= 800;
        }
    }

    /**
     * 绘制输入字符串
     */
    private static final void drawFieldLine(Graphics g, int fieldID, int x,
            int y) {
        // Draws the display buffer, the visible window, not the full text.
        setFont(inputFontId, inputFontStyle);
        drawString(g, fieldDisplay[fieldID].toString(), 
                x, y, 0);
    }

    /**
     * 绘制输入模式
     */
    public static final void drawHint(Graphics g, int x, int y) {
        // The mode labels are drawn with the input font, so that font needs glyphs for them.
        setFont(inputFontId, inputFontStyle);
        switch (caseMode) {
            case 0:
                drawString(g, "abc", x, y, 0);
                break;
            case 1:
                drawString(g, "ABC", x, y, 0);
                break;
            case 2:
                drawString(g, "Abc", x, y, 0);
                break;
            case 3:
                drawString(g, "123", x, y, 0);
                break;
            default:
        }
    }

    /**
     * 绘制选中的字符
     */
    public static final void drawSelectedChar(Graphics g, int x, int y) {
        int px = 0;
        char ch = 0;
        // Draws every choice of the pending key in a row with a cursor line at the left of the
        // current one; nothing is drawn unless a multi-tap character is pending.
        if (null == keyChars) {
            return;
        }
        if (1 != cursorMode) {
            return;
        }
        setFont(inputFontId, inputFontStyle);
        for (int i = 0; i < keyChars.length; i++) {
            ch = keyChars[i];
            if (keyCycle == i) {
                // 光标颜色
                g.setColor(cursorColor);
                // 光标描绘
                g.drawLine(x + px, y, x + px, y + getLineHeight() - 1);
            }
            px += drawChar(g, ch, x + px, y);
        }
    }

    /**
     * 加载字符组显示
     */
    private static void loadCharSet(int key) {
        // Mode 2 applies to one character only: that character takes the uppercase set by falling
        // into case 1, and the mode becomes lowercase for the characters after it.
        switch (caseMode) {
            case 0:// 小写
            case 3:// 数字
                keyChars = getCharsForKey(key, caseMode);
                break;
            case 2:// アスキー
                caseMode = 0;
            case 1:// 大写
                keyChars = getCharsForKey(key, (byte) 1);
                break;
            default:
                // 不纳入指定常数
        }
    }

    /**
     * 取得字符的位置
     */
    public static final int getCursorPos(int key, int fieldID) {
        // Predicts the cursor index after key is handled, from the committed text length: a delete
        // with text gives length - 1, '*' gives the length, and an input key gives length + 1 for
        // a new character or the length when it only cycles the pending one.
        if (-22 == key 
                && fieldText[fieldID].length() > 0) {
            return fieldText[fieldID].length() - 1;
        }
        if (42 == key) {
            // "*"切换大小写模式
            return fieldText[fieldID].length();
        }
        switch (key) {
            case 35:
            case 42:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                if (lastKey != key 
                        || 0 == cursorMode) {
                    return fieldText[fieldID].length() + 1;
                }
                return fieldText[fieldID].length();
        }
        return fieldText[fieldID].length();
    }

    /**
     * 处理按键输入
     */
    public static final boolean handleKey(int key) {
        // Returns true when the key changed the field or its cursor. Any key other than -1
        // restarts the multi-tap timer, so repeated presses of one key keep cycling instead of
        // committing.
        boolean ret = false;
        if (-1 != key) {
            holdTimer = 0;
        }
        // '*' (42) cycles the mode 0, 1, 2, 3 and back to 0, committing any pending character so
        // that the next key starts a new one.
        if (42 == key) {
            // 大小写模式切换
            caseMode++;
            if (caseMode >= 4) {
                caseMode = 0;
            }
            if (cursorMode == 1) {
                // 确定当前字符
                cursorPos++;
                lastKey = -1;
                cursorMode = 0;
            }
            return true;
        }
        // 删除键的话~
        switch (key) {
            default:
                return false;
            case -22:
                // Deletes the character before the cursor only when nothing is pending. When the
                // cursor ends at the end of the text the last display character is dropped
                // directly; otherwise the window is rebuilt from fieldScrollX.
                if (cursorPos > 0 
                        && cursorMode == 0) {
                    fieldText[activeField].deleteCharAt(cursorPos - 1);
                    cursorPos--;
                    if (fieldText[activeField].length() == cursorPos) {
                        fieldVisibleLen[activeField]--;
                        fieldDisplay[activeField].deleteCharAt(fieldDisplay[activeField].length()
                                - 1);
                    } else {
                        fieldVisibleLen[activeField] 
                                = trimToWidth(fieldText[activeField], fieldDisplay[activeField],
                                        fieldWidth[activeField], 
                                        fieldScrollX[activeField], 
                                        inputFontId, inputFontStyle);
                    }
                    // When the cursor reaches the window start, the window moves back by 5
                    // characters, stopping at 0, and its end is measured again.
                    if (cursorPos <= fieldScrollX[activeField]) {
                        fieldScrollX[activeField] -= 5;
                        if (0 > fieldScrollX[activeField]) {
                            fieldScrollX[activeField] = 0;
                        }
                        fieldVisibleLen[activeField] 
                                = trimToWidth(fieldText[activeField],
                                        fieldDisplay[activeField],
                                        fieldWidth[activeField], 
                                        fieldScrollX[activeField], 
                                        inputFontId, inputFontStyle);
                    }
                    cursorMode = 0;
                    ret = true;
                    // In the date entry mode, where MainMidlet.softKey is -23, the cursor also
                    // steps back over a slash before it and formatDateField rebuilds the slashes.
                    if (MainMidlet.softKey == -23) {
                        // 删除时跳过"/"符号
                        if (cursorPos > 0 && fieldText[activeField].charAt(cursorPos - 1) == '/') {
                            cursorPos--;
                        }
                        // 日期格式处理
                        formatDateField();
                    }
                } else if (cursorMode == 1) {
                    // 让计时超时以确定当前字符
                    holdTimer = repeatDelay + 1;
                    // With a character pending, delete only forces the timer past repeatDelay, so
                    // the next drawInputField commits the character and nothing is deleted.
                    ret = true;
                }
                break;
            case 5: // Cursor Right
                // In date mode the cursor takes an extra step at indexes 4 and 7, where
                // formatDateField puts the slashes, once the text reaches past them.
                if (MainMidlet.softKey == -23) {
                    // 日期输入特殊处理
                    if ((fieldText[activeField].length() > 5 
                            && cursorPos == 4) 
                            || (fieldText[activeField].length() > 8 
                            && cursorPos == 7)) {
                        cursorPos++;
                    }
                }

                if (cursorPos < fieldText[activeField].length() && cursorMode == 0) {
                    cursorPos++;
                    // Moving past the window end extends it by 5 characters, capped at the text
                    // length, and trimFromStart then finds the start that fits the width.
                    if (cursorPos > fieldVisibleLen[activeField]) {
                        // 增加显示字符串
                        fieldVisibleLen[activeField] += 5;
                        if (fieldText[activeField].length() < fieldVisibleLen[activeField]) {
                            // 保证不超过最大长度
                            fieldVisibleLen[activeField] 
                                    = (short) fieldText[activeField].length();
                        }
                        // 重新计算显示起点
                        fieldScrollX[activeField] 
                                = trimFromStart(fieldText[activeField], fieldDisplay[activeField],
                                        fieldWidth[activeField], 
                                        fieldVisibleLen[activeField], 
                                        inputFontId, inputFontStyle);
                    }
                    blinkTimer = 0;
                    ret = true;
                }
                // A pending character is committed by the next drawInputField rather than moved
                // over.
                if (cursorMode == 1) {
                    // 让计时超时以确定当前字符
                    holdTimer = repeatDelay + 1;
                    blinkTimer = 0;
                    ret = true;
                }
                break;
            case 2: // Cursor Left
                // In date mode an extra step back is taken at indexes 6 and 9, just past the
                // slashes.
                if (MainMidlet.softKey == -23) {
                    // 日期输入特殊处理
                    if (cursorPos == 6 || cursorPos == 9) {
                        cursorPos--;
                    }
                }
                if (cursorPos > 0 && cursorMode == 0) {
                    cursorPos--;
                    // Moving before the window start scrolls it back by 5 characters, stopping at
                    // 0, and its end is measured again.
                    if (cursorPos < fieldScrollX[activeField]) {
                        // 后退处理
                        fieldScrollX[activeField] -= 5;
                        if (0 > fieldScrollX[activeField]) {
                            // 确保没有低于最小值
                            fieldScrollX[activeField] = 0;
                        }
                        // 重新计算显示长度
                        fieldVisibleLen[activeField] 
                                = trimToWidth(fieldText[activeField], fieldDisplay[activeField],
                                        fieldWidth[activeField], 
                                        fieldScrollX[activeField], 
                                        inputFontId, inputFontStyle);
                    }
                    blinkTimer = 0;
                    ret = true;
                }
                if (cursorMode == 1) {
                    // 让计时超时以确定当前字符
                    holdTimer = repeatDelay + 1;
                    blinkTimer = 0;
                    ret = true;
                }
                break;
            case 35:
            case 42:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:// 输入键
                // A key different from the pending one starts a new character, provided the field
                // is still below maxFieldLen.
                if (lastKey != key) {
                    if (fieldText[activeField].length() < maxFieldLen) {
                        keyCycle = 0;
                        loadCharSet(key);

                        if (null != keyChars) {
                            if (1 == cursorMode) {
                                // A pending character from another key is committed first by
                                // moving the cursor past it; then the new key's first choice is
                                // inserted at the cursor.
                                cursorPos++;
                            }
                            fieldText[activeField].insert(cursorPos, keyChars[keyCycle]);
                            // Keys with a single choice, such as every digit-table key or '#', are
                            // committed at once; others stay pending with lastKey recorded.
                            if (keyChars.length <= 1) {
                                // Auto Select
                                lastKey = -1;
                                cursorMode = 0;
                                cursorPos++;
                            } else {
                                lastKey = key;
                                cursorMode = 1;
                            }
                            ret = true;
                        }
                    }
                } else if (cursorMode == 1) {
                    // Pressing the pending key again replaces the character under the cursor with
                    // the next choice, wrapping around: in lowercase, '2' pressed five times shows
                    // a, b, c, 2, a.
                    keyCycle++;
                    if (keyCycle > keyChars.length - 1) {
                        keyCycle = 0;
                    }
                    fieldText[activeField].setCharAt(cursorPos, keyChars[keyCycle]);
                    ret = true;
                }
                // Date formatting runs after every input key in that mode, including ones that
                // changed nothing.
                if (MainMidlet.softKey == -23) {
                    // 日期格式处理
                    formatDateField();
                }
                if (ret) {
                    // When the cursor is on or next to the last character, the window is set to
                    // end at the text end; when it reaches the window end the window grows by 5;
                    // otherwise the window keeps its start and its end is measured again.
                    if (fieldText[activeField].length() - 1 <= cursorPos) {
                        // 光标在末尾
                        fieldVisibleLen[activeField] 
                                = (short) fieldText[activeField].length();
                        fieldScrollX[activeField] 
                                = trimFromStart(fieldText[activeField], fieldDisplay[activeField],
                                        fieldWidth[activeField], 
                                        fieldVisibleLen[activeField], 
                                        inputFontId, inputFontStyle);

                    } else if (fieldVisibleLen[activeField] == cursorPos) {
                        // 光标到达显示范围末尾
                        fieldVisibleLen[activeField] += 5;
                        fieldScrollX[activeField] 
                                = trimFromStart(fieldText[activeField], fieldDisplay[activeField],
                                        fieldWidth[activeField], 
                                        fieldVisibleLen[activeField], 
                                        inputFontId, inputFontStyle);
                    } else {
                        // 正常处理(截去多余的字段)
                        fieldVisibleLen[activeField] 
                                = trimToWidth(fieldText[activeField], fieldDisplay[activeField],
                                        fieldWidth[activeField], 
                                        fieldScrollX[activeField], 
                                        inputFontId, inputFontStyle);
                    }
                }

                break;
        }
        return ret;
    }

    /**
     * Strips every slash from the active field and reinserts them after the fourth and sixth
     * digits, so '12345678' becomes '1234/56/78'. A cursor at 5 or 8, just past a slash, moves one
     * further. The display buffer receives the whole text, not a scrolled window.
     */
    private static final void formatDateField() {
        StringBuffer cache = new StringBuffer(10);
        appendField(cache, activeField);
        // 符号消除
        replaceChar(cache, '/', "");
        if (cache.length() >= 5) {
            cache.insert(4, '/');
        }
        if (cache.length() >= 8) {
            cache.insert(7, '/');
        }
        if (5 == cursorPos || 8 == cursorPos) {
            // 跳过符号
            cursorPos++;
        }
        // 恢复
        fieldText[activeField].delete(0, fieldText[activeField].length());
        fieldText[activeField].append(cache);
        fieldDisplay[activeField].delete(0, fieldDisplay[activeField].length());
        fieldDisplay[activeField].append(cache);
    }

    /** 字符串缩短 */
    private static final short trimToWidth(StringBuffer text, StringBuffer cache, int width,
            int blankLength, byte fontID, byte fontType) {
        // Shows the text from index blankLength on and drops characters from the end until the
        // rest fits width. The return is the text index just past the last shown character: for a
        // 20-character text shown from 5, dropping 3 gives 17.
        cache.delete(0, cache.length());
        // 复制文本
        cache.append(text.toString());
        // 不显示范围
        cache.delete(0, blankLength);
        short n = (short) text.length();
        // 缩短到width的长度为止
        while (textWidthWithFont(cache.toString(), -1, fontID, fontType) > width) {
            n--;
            cache.deleteCharAt(cache.length() - 1);
        }
        // 在指定计算的字符位置返回
        return n;
    }

    /** 字符串缩短 */
    private static final short trimFromStart(StringBuffer text, StringBuffer cache, int width,
            int visibleLength, byte fontID, byte fontType) {
        // Keeps the first visibleLength characters and drops from the front until they fit width;
        // the return is how many were dropped, the new window start. For 20 characters all
        // visible, dropping 6 shows indexes 6 to 19 and returns 6.
        cache.delete(0, cache.length());
        // 复制文本
        cache.append(text.toString());
        if (cache.length() > visibleLength) {
            // 截去光标位置之后的部分
            cache.delete(visibleLength, cache.length());
        }
        short n = 0;
        // 缩短到width的长度为止
        while (textWidthWithFont(cache.toString(), -1, fontID, fontType) > width) {
            n++;
            cache.deleteCharAt(0);
        }
        return n;
    }

    /*=== HttpConnection ===*/

    public static final byte[] httpPost(StringBuffer out) {
        // Sends a POST to the URL held in out after escaping it in place, so the caller's buffer
        // is changed, and returns the whole response body; no request body is written.
        HttpConnection con = null;
        InputStream in = null;
        int offset = 0;

        byte[] buffer;
        // 最终结果用缓冲区
        byte[] product = null;
        try {
            String url = encodeUrl(out);
            // Progress is set to 10 once the URL is ready and to 30 once the response stream
            // opens.
            MainMidlet.loadProgress = 10;

            // 开启连接
            con = (HttpConnection) Connector.open(url);
            // POST发送
            con.setRequestMethod(HttpConnection.POST);
            // 打开输入流
            in = con.openInputStream();
            MainMidlet.loadProgress = 30;

            buffer = new byte[512];
            while (true) {
                int readbytes = in.read(buffer);
                if (readbytes > 0) {
                    // 追加读取的数据
                    byte[] store = product;
                    int size = offset + readbytes;
                    product = new byte[size];
                    if (store != null) {
                        System.arraycopy(store, 0, product, 0, store.length);
                    }
                    System.arraycopy(buffer, 0, product, offset, readbytes);
                    // Each chunk then moves progress half of the way to 100 with integer division:
                    // 30, 65, 82, 91.
                    offset += readbytes;
                    // 更新读取进度
                    MainMidlet.loadProgress += (100 - MainMidlet.loadProgress) / 2;
                }
                // The loop ends at the first read returning 0 or less, so an empty body leaves
                // product null.
                if (readbytes > 0) {
                    continue;
                }
                break;
            }
            MainMidlet.loadProgress = 100;
        } catch (Exception e) {
            // Any failure while connecting or reading returns a fixed '|'-separated error reply
            // instead of throwing, and bytes already read are discarded.
            product = errorResponse((byte) 3);
        } finally {
            // Both the stream and the connection are closed on every path, and errors while
            // closing are ignored.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception e) {
                }
            }
        }
        return product;
    }

    /** URL编码 */
    private static String encodeUrl(StringBuffer out) {
        // '%' is escaped first; done later, it would also escape the '%' of every escape inserted
        // before it.
        replaceChar(out, '%', "%25");// % 25
        replaceChar(out, '|', "%7C");// | 7C
        replaceChar(out, ' ', "%20");// space
        replaceChar(out, '`', "%60");// ` 60
        replaceChar(out, '$', "%24");// $ 24
        replaceChar(out, '^', "%5E");// ^ 5E
        replaceChar(out, '[', "%5B");// [ 5B
        replaceChar(out, ']', "%5D");// ] 5D
        replaceChar(out, '{', "%7B");// { 7B
        replaceChar(out, '}', "%7D");// } 7D
        replaceChar(out, '<', "%3C");// < 3C
        replaceChar(out, '>', "%3E");// > 3E
        // replaceChar returns -1 for a null buffer without touching it, so a null out reaches this
        // check and yields null.
        if (null == out) {
            return null;
        } else {
            return out.toString();
        }
    }

    /** string replace */
    public static int replaceChar(StringBuffer text, char find, String change) {
        // Returns -1 when either argument is null and 1 otherwise, whether or not anything was
        // replaced.
        if (null == text || null == change) {
            return -1;
        }
        char ch = 0;
        for (int i = 0; i < text.length(); i++) {
            ch = text.charAt(i);
            if (ch == find) {
                text.deleteCharAt(i);
                // The scan resumes one character after the start of the inserted text, so a
                // replacement whose first character equals find is not replaced again.
                text.insert(i, change);
            }
        }
        return 1;
    }

    /** 创建错误响应 */
    private static final byte[] errorResponse(byte type) {
        byte[] ret = null;
        // Only type 3 has its own message; every other type gets the generic one.
        if (type == 3) { // 连接失败
            ret = "0|ERROR|-25|Connection Failed".getBytes();
        } else { // 其他错误
            ret = "0|ERROR|-1|Unknown".getBytes();
        }
        return ret;
    }

    /** 返回字符高度的4/3 */
    public static int measureCharHeight() {
        // Uses the current font's 'A', height plus Y offset, scaled by 4/3 with integer division,
        // so 12 gives 16.
        return maxCharHeight("A") * 4 / 3;
    }

    public static int textWidthOf(String var) {
        // Whole-string width in the current font, spacing after each character included.
        return textWidth(var, -1);
    }
}
