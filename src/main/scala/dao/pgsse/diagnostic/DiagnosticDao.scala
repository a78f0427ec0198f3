package dao.pgsse.diagnostic

import com.google.inject.ImplementedBy
import util.SearchParameters

/**
 * Provides access to the phase 1 diagnostics.
 */
@ImplementedBy(classOf[AnormDiagnosticDao])
trait DiagnosticDao {

  /**
   * The diagnostics of the user that match the search parameters.
   */
  def getPhase1List(user: String, params: SearchParameters): Seq[DiagnosticWithLinks]

  /**
   * @return the id of the new diagnostic
   */
  def createDiagnostic(user: String, idSurvey: Long, idCollectivity: Long, idSector: Option[Long], idUdi: Option[Long]): Long

  /**
   * The diagnostic with the forms of its campaigns.
   */
  def getDiagnostic(idDiagnostic: Long): Option[DiagnosticWithLinks]

  def updateDiagnostic(user: String, diagnostic: DiagnosticWithLinks): Int

  def deleteDiagnostic(idDiagnostic: Long): Int
}
