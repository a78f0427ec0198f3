/*
 * Reads and writes the campaigns of diagnostics with Anorm, and each public method opens its own
 * connection. Every read joins the campaign to its diagnostic to get the survey id. getCampaign
 * attaches the campaign's forms through FormDao on that same connection, and createCampaignForm
 * relies on getCampaign to find the survey of the new form.
 */
package dao.pgsse.campaign

import anorm.SqlParser.scalar
import anorm.SqlStringInterpolation
import dao.pgsse.form.{FormDao, FormWithStats}
import javax.inject.Inject
import play.api.db.Database
import util.SearchParameters

class AnormCampaignDao @Inject()(database: Database, formDao: FormDao) extends CampaignDao {

  /**
   * Spliced raw through #$, so the WHERE clauses below are appended right after the join.
   */
  private val select = "SELECT camp.*, diag.idenquete FROM pgsse_campagnes camp INNER JOIN pgsse_diagnostics diag ON diag.iddiagnostic = camp.iddiagnostic"

  /**
   * The new campaign gets status 1 and starts now; RETURNING gives back the id the database
   * generated.
   */
  override def createCampaign(user: String, idDiagnostic: Long): Long = database.withConnection { implicit c =>
    SQL"""INSERT INTO pgsse_campagnes (iddiagnostic, statut, datedebut, datemaj, loginmaj)
            VALUES ($idDiagnostic, 1, now(), now(), $user) RETURNING codecampagne""".as(scalar[Long].single)
  }

  /**
   * A None parameter is bound as null, which makes its test true; the bigint cast gives that null
   * a type the database can compare.
   */
  override def getPhase1InProgress(user: String, params: SearchParameters): Seq[CampaignWithLinks] = database.withConnection { implicit c =>
    SQL"""#$select WHERE camp.statut = 1 and camp.loginmaj = $user
            and (${params.idSurvey}::bigint is null or diag.idenquete = ${params.idSurvey})
            and (${params.idCollectivity}::bigint is null or diag.idcollectivite = ${params.idCollectivity})
            and (${params.idSector}::bigint is null or diag.idsecteur = ${params.idSector})
            and (${params.idUdi}::bigint is null or diag.idudi = ${params.idUdi})
            ORDER BY camp.codecampagne""".as(CampaignWithLinks.parser.*)
  }

  /**
   * FormDao returns every form of the diagnostic, and only those whose campaign is this one are
   * kept.
   */
  override def getCampaign(idCampaign: Long): Option[CampaignWithLinks] = database.withConnection { implicit c =>
    SQL"#$select WHERE camp.codecampagne = $idCampaign".as(CampaignWithLinks.parser.singleOpt)
      .map(camp => camp.copy(link_forms = Some(formDao.getFormWithStatsWC(camp.idDiagnostic).filter(_.idCampaign == idCampaign))))
  }

  override def updateCampaign(user: String, campaign: CampaignWithLinks): Int = database.withConnection { implicit c =>
    SQL"""UPDATE pgsse_campagnes SET statut = ${campaign.status}, datedebut = ${campaign.startDate.map(_.toDate)},
            datefin = ${campaign.endDate.map(_.toDate)}, datemaj = now(), loginmaj = $user
            WHERE codecampagne = ${campaign.idCampaign}""".executeUpdate()
  }

  override def deleteCampaign(idCampaign: Long): Int = database.withConnection { implicit c =>
    SQL"DELETE FROM pgsse_campagnes WHERE codecampagne = $idCampaign".executeUpdate()
  }

  /**
   * Throws when the campaign does not exist, because .get is called on None. stationType becomes
   * the form's siteType and idInstallation its siteCode.
   */
  override def createCampaignForm(user: String, idCampaign: Long, stationType: Long, idInstallation: Long): Int = {
    val campaign = getCampaign(idCampaign).get
    formDao.createForm(user, FormWithStats(0, idCampaign, campaign.idSurvey, stationType, idInstallation))
  }
}
