package dao.pgsse.form

import java.sql.Connection

import com.google.inject.ImplementedBy

/**
 * Provide access to Forms in database.
 */
@ImplementedBy(classOf[AnormFormDao])
trait FormDao {

  /**
   * Retrieve a form from the database.
   *
   * @param idForm Id of the form to retrieve.
   */
  def getForm(idForm: Long): FormWithLinks

  /**
   * Update form in the database.
   *
   * @param user User that is doing the update
   * @param form Form to update.
   */
  def updateForm(user: String, form: FormWithLinks): Int

  /**
   * Delete a form from the database.
   *
   * @param idForm Form id to delete.
   */
  def deleteForm(idForm: Long): Int

  /**
   * Retrieve the forms of a diagnostic with their stats.
   *
   * @param idDiagnostic Id Diagnostic.
   */
  def getFormWithStatsWC(idDiagnostic: Long)(implicit c: Connection): Seq[FormWithStats]

  /**
   * Insert a form in the database.
   *
   * @param user User that is doing the creation
   * @param form Form to insert.
   */
  def createForm(user: String, form: FormWithStats): Int

}
