package com.rensavik.bhairava.bbta.app;

import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class MasterImportTest {

    @TempDir
    File dir;

    @Test
    void csvIsGuessedPreviewedAndImported() throws Exception {
        File csv = new File(dir, "upload-1");
        // A BOM, semicolons, a quoted cell holding the separator, a blank line and a bad row.
        Files.write(csv.toPath(), ("\uFEFFController;Type;Instance;Name;Floor\r\n"
                + "12;ai;3;\"Boiler; \"\"flow\"\"\";F1\r\n12;bi;4.0;Pump;\r\n\r\n;ai;5;No controller;F3\r\n")
                .getBytes(StandardCharsets.UTF_8));
        Db db = new Db(new File(dir, "bbta.db"));
        try {
            MasterStore master = new MasterStore(db);
            DumpReader.Table table = DumpReader.read(csv, "points.csv", 50);
            assertEquals(List.of("Controller", "Type", "Instance", "Name", "Floor"), table.columns);
            assertEquals(List.of("12", "bi", "4.0", "Pump", ""), table.rows.get(1));
            MasterImport.Mapping m = MasterImport.guess(table, db);
            assertEquals(0, m.controller);
            assertEquals(4, m.floor);
            MasterImport.Result preview = MasterImport.apply(table, m);
            assertEquals(2, preview.valid);
            assertEquals("no controller number", preview.lines.get(2).error);

            MasterImport.Outcome dry = MasterImport.importFile(csv, "points.csv", m, master, false, false);
            assertEquals(3, dry.rows);
            assertEquals(0, master.size());
            MasterImport.importFile(csv, "points.csv", m, master, false, true);
            assertEquals("Boiler; \"flow\"", master.resolve(12, "analog-input", 3).name);
            assertEquals("Pump", master.resolve(12, "binary-input", 4).name);
        } finally {
            db.close();
        }
    }

    @Test
    void exportAndTemplateImportAgain() throws Exception {
        Db db = new Db(new File(dir, "a.db"));
        Db other = new Db(new File(dir, "b.db"));
        try {
            MasterStore master = new MasterStore(db);
            MasterEntry named = new MasterEntry();
            named.controller = 1000000042;
            named.pointType = "analog-input";
            named.pointInstance = 1;
            named.name = "Return air";
            named.floor = "Roof";
            master.upsertAll(List.of(named));
            db.write(t -> { master.heardPoint(t, 1000000042, "binary-input", 7, 1L); return null; });

            File export = new File(dir, "export.xlsx");
            try (OutputStream out = new FileOutputStream(export)) { MasterImport.exportXlsx(master, out); }
            DumpReader.Table table = DumpReader.read(export, export.getName(), 10);
            // Numbers come back plain, and the empty name of the heard point keeps its place.
            assertEquals("1000000042", table.rows.get(0).get(0));
            assertEquals("", table.rows.get(1).get(3));
            assertEquals("Tree path", table.columns.get(6));

            MasterStore fresh = new MasterStore(other);
            MasterImport.importFile(export, "export.xlsx", MasterImport.guess(table), fresh, false, true);
            assertEquals("Return air", fresh.resolve(1000000042, "analog-input", 1).name);
            assertEquals("Roof", fresh.resolve(1000000042, "analog-input", 1).floor);

            // The template lists the unnamed point; a name filled in by a formula imports.
            File template = new File(dir, "template.xlsx");
            try (OutputStream out = new FileOutputStream(template)) { MasterImport.templateXlsx(db, out); }
            try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(template))) {
                wb.getSheetAt(0).getRow(1).createCell(4).setCellFormula("\"Fan \"&\"alarm\"");
                XSSFFormulaEvaluator.evaluateAllFormulaCells(wb);
                try (OutputStream out = new FileOutputStream(template)) { wb.write(out); }
            }
            DumpReader.Table filled = DumpReader.read(template, "template.xlsx", 10);
            assertEquals(List.of("1000000042", "on-off status", "7", "", "Fan alarm"), filled.rows.get(0).subList(0, 5));
            MasterImport.importFile(template, "template.xlsx", MasterImport.guess(filled), master, false, true);
            assertEquals("Fan alarm", master.resolve(1000000042, "binary-input", 7).name);
        } finally {
            db.close();
            other.close();
        }
    }

    @Test
    void otherFilesAreRefused() {
        assertThrows(java.io.IOException.class, () -> DumpReader.read(new File(dir, "x"), "points.xls", 5));
    }
}
