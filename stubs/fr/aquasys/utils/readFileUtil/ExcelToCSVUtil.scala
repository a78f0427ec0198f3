// Stand-in for the maker's file reader (not served by any registry): decodes a base64 file and
// reads its rows, xlsx through Apache POI and anything else as CSV separated by ';'.
package fr.aquasys.utils.readFileUtil

import java.io.ByteArrayInputStream
import java.nio.charset.StandardCharsets
import java.util.Base64

import org.apache.poi.ss.usermodel.{DataFormatter, DateUtil, WorkbookFactory}

/** One cell; None when it is empty. */
case class FileData(stringValue: Option[String])

/**
 * @param nbCol     number of columns read
 * @param sheetName unused
 * @param isFullCol pad each row with empty cells up to nbCol
 * @param startRow  first row (1-based) that holds data
 */
case class ReadFileParams(nbCol: Option[Int], sheetName: Option[String], isFullCol: Option[Boolean], startRow: Option[Int])

class ExcelToCSVUtil {

  def readFileFromBase64(data: String, fileName: String, params: ReadFileParams): Seq[Seq[FileData]] = {
    val bytes = Base64.getDecoder.decode(data.trim)
    val rows = if (fileName.toLowerCase.endsWith(".xlsx")) readXlsx(bytes) else readCsv(new String(bytes, StandardCharsets.UTF_8))
    rows.drop(params.startRow.getOrElse(1) - 1).map { row =>
      val cut = params.nbCol.map(n => row.take(n)).getOrElse(row)
      val full = if (params.isFullCol.contains(true)) cut.padTo(params.nbCol.getOrElse(cut.size), "") else cut
      full.map(cell => FileData(Some(cell.trim).filter(_.nonEmpty)))
    }
  }

  private def readXlsx(bytes: Array[Byte]): Seq[Seq[String]] = {
    val workbook = WorkbookFactory.create(new ByteArrayInputStream(bytes))
    try {
      val formatter = new DataFormatter()
      val sheet = workbook.getSheetAt(0)
      (0 to sheet.getLastRowNum).map { r =>
        Option(sheet.getRow(r)).map { row =>
          (0 until math.max(row.getLastCellNum.toInt, 0)).map { col =>
            Option(row.getCell(col)).map { cell =>
              if (cell.getCellType == org.apache.poi.ss.usermodel.CellType.NUMERIC && DateUtil.isCellDateFormatted(cell))
                new java.text.SimpleDateFormat("dd/MM/yyyy").format(cell.getDateCellValue)
              else formatter.formatCellValue(cell)
            }.getOrElse("")
          }
        }.getOrElse(Seq())
      }
    } finally workbook.close()
  }

  /** Splits lines on ';', with fields that may be quoted by '"' (a doubled quote stands for one). */
  private def readCsv(text: String): Seq[Seq[String]] =
    text.split("\r?\n").toSeq.filter(_.nonEmpty).map { line =>
      val cells = scala.collection.mutable.ArrayBuffer(new StringBuilder)
      var quoted = false
      var i = 0
      while (i < line.length) {
        line(i) match {
          case '"' if quoted && i + 1 < line.length && line(i + 1) == '"' => cells.last.append('"'); i += 1
          case '"' => quoted = !quoted
          case ';' if !quoted => cells += new StringBuilder
          case ch => cells.last.append(ch)
        }
        i += 1
      }
      cells.map(_.toString).toSeq
    }
}
