package dao.pgsse.campaign

import com.google.inject.ImplementedBy
import util.SearchParameters

/**
 * Provides access to the campaigns of the diagnostics.
 */
@ImplementedBy(classOf[AnormCampaignDao])
trait CampaignDao {

  /**
   * @return the id of the new campaign
   */
  def createCampaign(user: String, idDiagnostic: Long): Long

  /**
   * The campaigns in progress of the user whose diagnostic matches the search parameters.
   */
  def getPhase1InProgress(user: String, params: SearchParameters): Seq[CampaignWithLinks]

  /**
   * The campaign with its forms.
   */
  def getCampaign(idCampaign: Long): Option[CampaignWithLinks]

  def updateCampaign(user: String, campaign: CampaignWithLinks): Int

  def deleteCampaign(idCampaign: Long): Int

  /**
   * Creates the form of an installation in the campaign, on the campaign's survey.
   *
   * @return the id of the new form
   */
  def createCampaignForm(user: String, idCampaign: Long, stationType: Long, idInstallation: Long): Int
}
