package com.rensavik.bhairava.bbta.app;

import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.util.XMLHelper;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import javax.xml.parsers.ParserConfigurationException;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * Reads an uploaded point sheet, {@code .xlsx} or {@code .csv}, as rows of cell texts, the header
 * row first. A workbook is read as a stream from its first sheet, so a large one is never loaded
 * whole.
 */
public final class DumpReader {

    /** A sheet's column titles and its data rows, each row's cells as text. */
    public static final class Table {
        public final List<String> columns = new ArrayList<>();
        public final List<List<String>> rows = new ArrayList<>();
    }

    /** The separators a CSV file may use; the one found most in its first line wins. */
    private static final char[] SEPARATORS = {',', ';', '\t'};
    private static final char BOM = '\uFEFF';
    private static final String NOT_A_SHEET = "Only .xlsx and .csv files can be read.";

    private DumpReader() {
    }

    /** The header and at most maxRows data rows, for a preview of the sheet. */
    public static Table read(File file, String fileName, int maxRows) throws IOException {
        Table table = new Table();
        boolean[] header = {true};
        stream(file, fileName, cells -> {
            if (header[0]) {
                header[0] = false;
                table.columns.addAll(cells);
                return maxRows > 0;
            }
            table.rows.add(cells);
            return table.rows.size() < maxRows;
        });
        return table;
    }

    /**
     * Hands every row to {@code row}, the header first, until it answers false. Rows with no text
     * in any cell are left out; empty cells inside a row keep their place as "". The kind of file
     * comes from its name.
     */
    public static void stream(File file, String fileName, Predicate<List<String>> row) throws IOException {
        String name = (fileName == null ? file.getName() : fileName).toLowerCase(Locale.ROOT).trim();
        if (name.endsWith(".xlsx")) {
            xlsx(file, row);
        } else if (name.endsWith(".csv")) {
            try (Reader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                csv(in, row);
            }
        } else {
            throw new IOException(NOT_A_SHEET);
        }
    }

    private static boolean blank(List<String> cells) {
        for (String c : cells) if (!c.trim().isEmpty()) return false;
        return true;
    }

    // -- CSV ---------------------------------------------------------------

    /** Reads CSV with quotes (doubled inside), line breaks inside quotes, and a leading BOM. */
    static void csv(Reader in, Predicate<List<String>> row) throws IOException {
        BufferedReader r = in instanceof BufferedReader ? (BufferedReader) in : new BufferedReader(in);
        r.mark(1);
        if (r.read() != BOM) r.reset();
        // The separator is chosen from the first line, read ahead and then read again.
        r.mark(1 << 20);
        String first = r.readLine();
        r.reset();
        if (first == null) return;
        char sep = separator(first);
        List<String> cells = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        boolean any = false;
        int ch;
        while ((ch = r.read()) != -1) {
            char c = (char) ch;
            any = true;
            if (quoted) {
                if (c == '"') {
                    r.mark(1);
                    int next = r.read();
                    if (next == '"') {
                        cell.append('"');
                    } else {
                        quoted = false;
                        if (next != -1) r.reset();
                    }
                } else {
                    cell.append(c);
                }
            } else if (c == '"' && cell.toString().trim().isEmpty()) {
                // A quote opens a quoted cell only at its start.
                cell.setLength(0);
                quoted = true;
            } else if (c == sep) {
                cells.add(cell.toString());
                cell.setLength(0);
            } else if (c == '\n' || c == '\r') {
                if (c == '\r') {
                    r.mark(1);
                    if (r.read() != '\n') r.reset();
                }
                cells.add(cell.toString());
                cell.setLength(0);
                if (!blank(cells) && !row.test(cells)) return;
                cells = new ArrayList<>();
                any = false;
            } else {
                cell.append(c);
            }
        }
        if (any) {
            cells.add(cell.toString());
            if (!blank(cells)) row.test(cells);
        }
    }

    /** The separator found most often outside quotes in the line; a comma when none is. */
    private static char separator(String line) {
        int[] counts = new int[SEPARATORS.length];
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == '"') quoted = !quoted;
            else if (!quoted) for (int i = 0; i < SEPARATORS.length; i++) if (c == SEPARATORS[i]) counts[i]++;
        }
        int best = 0;
        for (int i = 1; i < SEPARATORS.length; i++) if (counts[i] > counts[best]) best = i;
        return SEPARATORS[best];
    }

    // -- XLSX --------------------------------------------------------------

    /** Thrown inside the parser to stop reading when the caller has enough. */
    private static final class Enough extends SAXException {
        Enough() { super("enough"); }
    }

    /** Carries the caller's own failure out of the parser, so it is not taken for a bad file. */
    private static final class CallerFailed extends SAXException {
        final RuntimeException failure;

        CallerFailed(RuntimeException failure) {
            super(failure.getMessage());
            this.failure = failure;
        }
    }

    private static void xlsx(File file, Predicate<List<String>> row) throws IOException {
        try (OPCPackage pkg = OPCPackage.open(file, PackageAccess.READ)) {
            XSSFReader reader = new XSSFReader(pkg);
            ReadOnlySharedStringsTable strings = new ReadOnlySharedStringsTable(pkg);
            StylesTable styles = reader.getStylesTable();
            Iterator<InputStream> sheets = reader.getSheetsData();
            if (!sheets.hasNext()) return;
            try (InputStream sheet = sheets.next()) {
                XMLReader parser = XMLHelper.newXMLReader();
                parser.setContentHandler(new SheetHandler(strings, styles, row));
                parser.parse(new InputSource(sheet));
            } catch (Enough done) {
                // The caller has all it wants.
            }
        } catch (CallerFailed e) {
            throw e.failure;
        } catch (OpenXML4JException | SAXException | ParserConfigurationException | RuntimeException e) {
            throw new IOException("This file could not be read as an .xlsx workbook: " + e.getMessage(), e);
        }
    }

    /**
     * Reads a sheet's XML: each cell's shared or inline text, or its value, which for a formula is
     * its last result. Numbers are written plainly (1000000042, never 1.000000042E9); only cells
     * formatted as dates are shown formatted.
     */
    private static final class SheetHandler extends DefaultHandler {
        private final ReadOnlySharedStringsTable strings;
        private final StylesTable styles;
        private final Predicate<List<String>> row;
        private final DataFormatter formatter = new DataFormatter(Locale.ROOT);
        private List<String> cells;
        private final StringBuilder text = new StringBuilder();
        private boolean inValue;
        private String type;
        private int style;
        private int column;

        SheetHandler(ReadOnlySharedStringsTable strings, StylesTable styles, Predicate<List<String>> row) {
            this.strings = strings;
            this.styles = styles;
            this.row = row;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes a) {
            String name = localName == null || localName.isEmpty() ? qName : localName;
            if ("row".equals(name)) {
                cells = new ArrayList<>();
            } else if ("c".equals(name) && cells != null) {
                String ref = a.getValue("r");
                // A cell without a reference follows the one before it.
                column = ref == null ? cells.size() : new CellReference(ref).getCol();
                type = a.getValue("t");
                String s = a.getValue("s");
                style = s == null ? -1 : Integer.parseInt(s);
                text.setLength(0);
            } else if ("v".equals(name) || ("t".equals(name) && "inlineStr".equals(type))) {
                inValue = true;
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if (inValue) text.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            String name = localName == null || localName.isEmpty() ? qName : localName;
            if ("v".equals(name) || "t".equals(name)) {
                inValue = false;
            } else if ("c".equals(name) && cells != null) {
                // Empty cells before this one keep their places.
                while (cells.size() < column) cells.add("");
                cells.add(value());
            } else if ("row".equals(name) && cells != null) {
                List<String> done = cells;
                cells = null;
                if (blank(done)) return;
                boolean more;
                try {
                    more = row.test(done);
                } catch (RuntimeException e) {
                    throw new CallerFailed(e);
                }
                if (!more) throw new Enough();
            }
        }

        private String value() {
            String v = text.toString();
            if (type == null || "n".equals(type)) return number(v);
            switch (type) {
                case "s":
                    if (v.isEmpty()) return "";
                    return strings.getItemAt(Integer.parseInt(v.trim())).getString();
                case "b":
                    return "1".equals(v.trim()) ? "TRUE" : "FALSE";
                default:
                    // str (a formula's text), inlineStr, e (an error such as #N/A)
                    return v;
            }
        }

        private String number(String v) {
            if (v.trim().isEmpty()) return "";
            try {
                if (style >= 0 && styles != null && style < styles.getNumCellStyles()) {
                    XSSFCellStyle s = styles.getStyleAt(style);
                    String format = s.getDataFormatString();
                    if (format != null && DateUtil.isADateFormat(s.getDataFormat(), format)) {
                        return formatter.formatRawCellContents(Double.parseDouble(v), s.getDataFormat(), format);
                    }
                }
                return new BigDecimal(v.trim()).stripTrailingZeros().toPlainString();
            } catch (NumberFormatException e) {
                return v;
            }
        }
    }
}
