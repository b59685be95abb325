/*
 * Loads configuration tables from class-path resources into one shared instance, and load picks
 * the parser by file extension. CWA tables go through readHeader, which sets rowCount and
 * colCount, and then readCells, which fills cells. Both share the parsePos and markPos cursors
 * with extractBytes. Binary and text data end up in grid2d or grid3d, with text flattened by
 * decodeText and split by parseGrid2d or parseGrid3d. Results persist on the instance, so reset
 * runs before each load and the matching result is read afterwards.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * 读取游戏中的配置数据，支持 cwa 表格、2维数据和3维数据。
 */
public final class GameDataLoader extends DataSource {

    private static GameDataLoader instance;
    
    private byte[] rawData;
    public short[][] grid2d;
    public short[][][] grid3d;
    /**
     * parsePos is the scanning cursor and markPos the start of the pending field; extractBytes
     * returns the bytes between them.
     */
    private int parsePos, markPos, rowCount, colCount;
    private Object[][] cells;

    private GameDataLoader() { }

    public static GameDataLoader getInstance() {
        if (instance == null) {
            instance = new GameDataLoader();
        }
        return instance;
    }

    /**
     * 加载下一个文件之前调用这个方法清除上一次读取的数据。
     */
    public final void reset() {
        // Every cell reference and array is dropped before System.gc so the previous table's
        // memory can be reclaimed before the next load.
        colCount = rowCount = markPos = 0;
        parsePos = 0;
        if (cells != null) {
            for (int r = 0; r < cells.length; ++r) {
                for (int c = 0; c < cells[r].length; ++c) {
                    cells[r][c] = null;
                }
            }
            cells = null;
        }
        rawData = null;
        grid2d = null;
        grid3d = null;
        System.gc();
    }
    
    /**
     * 返回读取的2维数据。
     */
    public final Object[][] getCells() {
        // Rows holding fewer values than colCount leave trailing nulls, so each row is cut at its
        // first null. With colCount 4 and a row {7, "a", null, null}, the result row has length 2.
        Object[][] result = new Object[rowCount][];
        for (int r = 0; r < rowCount; ++r) {
            int actualCols = colCount;
            for (int c = 0; c < colCount; ++c) {
                if (cells[r][c] == null) {
                    actualCols = c;
                    break;
                }
            }
            result[r] = new Object[actualCols];
            System.arraycopy(cells[r], 0, result[r], 0, actualCols);
        }
        
        return result;
    }

    /**
     * 返回读取的2维数据，将数据转化成为String类型的指针以适用于这些数据是字符串的情况。
     */
    public final String[][] getCellStrings() {
        // Same row trimming as getCells. System.arraycopy into a String array requires every kept
        // cell to be a String, so this fits tables with no numeric cells.
        String[][] result = new String[rowCount][];
        for (int r = 0; r < rowCount; ++r) {
            int actualCols = colCount;
            for (int c = 0; c < colCount; ++c) {
                if (cells[r][c] == null) {
                    actualCols = c;
                    break;
                }
            }
            result[r] = new String[actualCols];
            System.arraycopy(cells[r], 0, result[r], 0, actualCols);
        }
        
        return result;
    }

    /**
     * 按行拆分文本，去掉每行的 // 注释和首尾空白后拼接成一个字符串。
     */
    private static String decodeText(byte[] data) {
        StringBuffer strBuffer = new StringBuffer();
        try {
            // Lines end at \n or \r, and a \r right after the break is absorbed into it. For \r\n
            // the \n yields an extra empty line, which adds nothing to the output.
            String original = new String(data, "utf-8");
            
            Vector v = new Vector();
            String line = null;
            int lineStart = 0;
            for (int i = 0; i < original.length(); i++) {
                if (original.charAt(i) == '\n' || original.charAt(i) == '\r') {
                    try {
                        line = original.substring(lineStart, i);
                        lineStart = i + 1;
                        if (i + 1 < original.length() && original.charAt(i + 1) == '\r') {
                            lineStart++;
                        }
                        v.addElement(line);
                    } catch (Exception e) {
                        v.removeElement(line);
                    }
                }
            }
            // The text after the last break becomes the final line.
            v.addElement(original.substring(lineStart));
            
            // Each line is trimmed, cut at its first //, and appended with no separator. For
            // example, "{1, 2} // hp" followed by "{3, 4}" gives "{1, 2}{3, 4}".
            for (int i = 0; i < v.size(); i++) {
                String currentLine = ((String) v.elementAt(i)).trim();
                if (currentLine.indexOf("//") != -1) {
                    currentLine = currentLine.substring(0, currentLine.indexOf("//")).trim();
                }
                strBuffer.append(currentLine.trim());
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return strBuffer.toString();
    }
   
    /**
     * 解析2维文本数据，各行之间以 tag 分隔。
     */
    private void parseGrid2d(String tag, String data) {
        String[][] res = null;
        int row = 0;
        int extOffset = 0;
        Vector rowTexts = new Vector();
        // data arrives without its outer braces, such as "{1,2},{3,4}". Each pass finds the next
        // "}", keeps the text between the opening brace and it, then jumps two characters past it
        // over the comma. This gives "1,2" from index 1 to 4, then "3,4" from 7 to 10.
        while (data.indexOf(tag, extOffset) != -1) {
            int valueOffset = extOffset;
            extOffset = data.indexOf(tag, extOffset) + 2;
            rowTexts.addElement(data.substring(valueOffset + 1, extOffset - 2));
            ++row;
        }
        res = new String[row][];
        for (row = 0; row < res.length; ++row) {
            res[row] = splitCsv((String) rowTexts.elementAt(row));
        }

        // Every field is trimmed and parsed as int, then narrowed to short.
        grid2d = new short[res.length][];
        for (int m = 0; m < res.length; m++) {
            grid2d[m] = new short[res[m].length];
            for (int n = 0; n < res[m].length; n++) {
                grid2d[m][n] = (short) Integer.parseInt(res[m][n].trim());
            }
        }
        rowTexts.removeAllElements();
    }

    /**
     * 解析3维文本数据。
     */
    private void parseGrid3d(String tag, String data) {
        String[][][] res = null;
        String s = null;
        int table = 0;
        int extOffset = 0;
        Vector tableSizes = new Vector();
        Vector rowTexts = new Vector();
        // Tables are split at each "}}", skipping three characters past it over "}}" and the
        // comma, and rows inside a table are split at "}" as in parseGrid2d. Input
        // "{{1,2},{3,4}},{{5,6}}" yields tables of 2 and 1 rows, with all rows kept in one flat
        // list.
        while (data.indexOf(tag, extOffset) != -1) {
            int valueOffset = extOffset;
            extOffset = data.indexOf(tag, extOffset) + 3;
            s = (data.substring(valueOffset + 1, extOffset - 2));
            int innerOffset1 = 0;
            int lines = 0;
            while (s.indexOf("}", innerOffset1) != -1) {
                int valueOffset1 = innerOffset1;
                innerOffset1 = s.indexOf("}", innerOffset1) + 2;
                rowTexts.addElement(s.substring(valueOffset1 + 1,
                                            innerOffset1 - 2));
                ++lines;
            }
            // Each table's row count is kept so the flat row list can be cut back into tables.
            tableSizes.addElement(String.valueOf(lines));
            ++table;
        }


        res = new String[table][][];
        int j = 0;
        // j is where the current table's rows begin in rowTexts, advanced by each table's row
        // count.
        for (table = 0; table < res.length; ++table) {
            res[table] = new String[Integer.parseInt( (String) tableSizes.elementAt(table))][];
            for (int i = 0; i < res[table].length; ++i) {
                res[table][i] = splitCsv2( (String) rowTexts.elementAt(i + j));

            }
            j = j + res[table].length;
        }

        grid3d = new short[res.length][][];
        for (int m = 0; m < grid3d.length; m++) {
            grid3d[m] = new short[res[m].length][];
            for (int n = 0; n < grid3d[m].length; n++) {
                grid3d[m][n] = new short[res[m][n].length];
                for (int k = 0; k < grid3d[m][n].length; k++) {
                    grid3d[m][n][k] = (short) Integer.parseInt(res[m][n][k].trim());
                }
            }
        }
    }

    private String[] splitCsv2(String s) {
        return splitComma(s);
    }

    private static String[] splitComma(String s) {
        int off = 0;
        int next = 0;
        String part = null;
        Vector vec = new Vector();

        // Splits on every comma of the trimmed string without trimming the parts. The text after
        // the last comma is always added, so "1, 2" gives "1" and " 2", and a string without
        // commas gives one element.
        while (next != -1 && (next = s.trim().indexOf(',', off)) != -1) {
            part = s.trim().substring(off, next);
            off = next + 1;
            vec.addElement(part);
        }

        vec.addElement(s.trim().substring(off));
        String[] result = new String[vec.size()];
        vec.copyInto(result);

        return result;
    }
    
    public final boolean load(String tabName, String ext) {
        if (tabName == null) {
            return false;
        }
        String filePath = tabName + "." + ext;
        try {
            InputStream is = getClass().getResourceAsStream(filePath);
            
            if ("cwa".equals(ext)) {
                // The whole resource is read into one buffer sized by available().
                rawData = new byte[is.available()];
                new DataInputStream(is).readFully(rawData);
                is.close();
                readHeader();
                readCells();
            } else if ("2d".equals(ext)) {
                DataInputStream dis = new DataInputStream(is);
                short length;
                // Binary layout: a short row count, then for each row a short length followed by
                // that many shorts.
                if ((length = dis.readShort()) >= 0) {
                    grid2d = new short[length][];
                }
                for (int i = 0; i < grid2d.length; ++i) {
                    length = dis.readShort();
                    grid2d[i] = new short[length];
                    for (int j = 0; j < grid2d[i].length; j++) {
                        grid2d[i][j] = dis.readShort();
                    }
                }
                dis.close();
            } else if ("3d".equals(ext)) {
                DataInputStream dis = new DataInputStream(is);
                short length;
                // Same layout one level deeper: table count, then per table a row count, then per
                // row a length and its values.
                if ((length = dis.readShort()) >= 0) {
                    grid3d = new short[length][][];
                }
                for (int i = 0; i < grid3d.length; ++i) {
                    length = dis.readShort();
                    grid3d[i] = new short[length][];
                    
                    for (int j = 0; j < grid3d[i].length; j++) {
                        length = dis.readShort();
                        grid3d[i][j] = new short[length];
                        
                        for (int k = 0; k < grid3d[i][j].length; k++) {
                            grid3d[i][j][k] = dis.readShort();
                        }
                    }
                }
                dis.close();
            } else if ("txt".equals(ext)) {
                
                DataInputStream dis = new DataInputStream(is);
                byte[] buffer = new byte[is.available()];
                dis.readFully(buffer);
                String decodedText = decodeText(buffer);
                // Text whose third character is a brace, as in "{{{", is treated as 3D. The first
                // and last characters are stripped before splitting.
                if (decodedText.charAt(2) == '{') {
                    parseGrid3d("}}", decodedText.substring(1, decodedText.length() - 1));
                } else {
                    
                    parseGrid2d("}", decodedText.substring(1, decodedText.length() - 1));
                }
                
                dis.close();
            }
            // An extension matching none of the branches still returns true with nothing loaded.
            return true;
        } catch (Exception e) {
            // Any failure, including a missing resource whose stream is null, is reported with the
            // path through logError and turns into false.
            logError(e, filePath + " error!!");
            return false;
        }
    }

    /**
     * 读出 CWA 文件头。文件是连续的字节流，读取时逐字节扫描并用标记位记录每段内容的起点。
     * 
     * 逗号之前的内容为表格的行数；遇到回车、换行或分号时，之前的内容为表格的列数，
     * 随后跳到该行行尾。
     */
    private void readHeader() throws UnsupportedEncodingException {
        // Example header "12,5;" sets rowCount 12 at the comma and colCount 5 at the semicolon,
        // then skips the rest of that line.
        markPos = 0;
        parsePos = 0;
        for (; parsePos < rawData.length; ++parsePos) {
            //遇到逗号：之前的内容为行数
            if (rawData[parsePos] == ',') {
                byte[] temp = extractBytes();
                if (temp != null) {
                    String rowLen = new String(temp, "UTF-8");
                    
                    try {
                    	rowCount =  Integer.parseInt(rowLen.trim());
                    } catch (NumberFormatException e) {
                    	//去掉第一个字符后再转换
                        rowCount = Integer.parseInt(rowLen.trim().substring(1));
                    }
                    markPos = parsePos + 1;
                } else {
                    markPos = parsePos + 1;
                }
            } else if (rawData[parsePos] == '\r' || rawData[parsePos] == '\n' || rawData[parsePos] == ';') {
                //遇到回车、换行或分号：之前的内容为列数
                byte[] temp = extractBytes();
                if (temp != null) {
                    String colLen = new String(temp, "UTF-8");
                    colCount = Integer.parseInt(colLen.trim());
                    //跳到本行行尾
                    while (rawData[++parsePos] != '\r' && rawData[parsePos] != '\n');
                    // Both cursors are left at the line break, so readCells begins there, and its
                    // first step finds an empty field.
                    markPos = parsePos + 1;
                    return;
                } else {
                    // A semicolon or line break with nothing before it stops the header scan and
                    // leaves colCount unchanged.
                    System.out.println("script head error!!");
                    return;
                }
            }
        }
    }

    /**
     * 读取表格内容，内容为数字的转化成为数字，否则为字符串。
     */
    private void readCells() throws UnsupportedEncodingException {
        // Fields become Integer when they parse as numbers and trimmed strings otherwise. For
        // example, "3, sword,10" fills Integer 3, "sword" and Integer 10.
        cells = new Object[rowCount][colCount];
        int rowIndex = 0;
        int colIndex = 0;
        for (; parsePos < rawData.length; ++parsePos) {
            //遇到逗号生成一个元素
            if (rawData[parsePos] == ',') {
                byte[] temp = extractBytes();
                // An empty field between two commas is not stored and does not advance colIndex,
                // so later values in the row shift left.
                if (temp != null) {
                    String part = new String(temp, "UTF-8");
                    try {
                        cells[rowIndex][colIndex] = Integer.valueOf(part.trim());
                    }catch (NumberFormatException e) {
                        cells[rowIndex][colIndex] = part.trim();
                    }
                    colIndex++;
                }
                markPos = parsePos + 1;
            } else if (rawData[parsePos] == '\r' || rawData[parsePos] == '\n') {
                //遇到回车换行说明一行数据遍历结束
                //把最后一个数据也加入行记录中
                byte[] temp = extractBytes();
                if (temp != null) {
                    String part = new String(temp, "UTF-8");
                    try {
                        cells[rowIndex][colIndex]  = Integer.valueOf(part.trim());
                    } catch (NumberFormatException e) {
                        cells[rowIndex][colIndex]  = part.trim();
                    }
                    //列归位
                    colIndex = 0;
                    //行+1
                    rowIndex++;
                    // The byte after the break is passed over too, so a CR LF pair ends the row
                    // only once.
                    ++parsePos;
                }
                markPos = parsePos + 1;
            } else if (rawData[parsePos] == ';') {
                //如果是;号就把之前的数据作为本行最后一个元素，然后跳到行尾
                byte[] temp = extractBytes();
                if (temp != null) {
                    String part = new String(temp, "UTF-8");
                    try {
                        cells[rowIndex][colIndex] = Integer.valueOf(part.trim());
                    } catch (NumberFormatException e) {
                        cells[rowIndex][colIndex] = part.trim();
                    }
                    
                    colIndex = 0;
                    rowIndex++;
                    while (rawData[++parsePos] != '\r' && rawData[parsePos] != '\n') {
                    }
                    markPos = parsePos + 1;
                } else {
                    //分号前没有内容，直接跳过本行剩余部分
                    while (rawData[++parsePos] != '\r' && rawData[parsePos] != '\n') {
                    }

                    markPos = parsePos + 1;
                }
            }
        }
    }

    /**
     * 获取从标记位到当前扫描位置之间的字节数组，没有内容时返回 null。
     */
    private byte[] extractBytes() {
        int tempLen;
        // Copies bytes from markPos up to but not including parsePos; for markPos 4 and parsePos 7
        // that is three bytes.
        if ((tempLen = parsePos - markPos) <= 0) {
            //没有扫描到任何数据
            return null;
        }
        byte[] temp = new byte[tempLen];
        
        for (int i = 0; i < tempLen; i++) {
            temp[i] = rawData[markPos + i];
        }
        return temp;
    }
}
