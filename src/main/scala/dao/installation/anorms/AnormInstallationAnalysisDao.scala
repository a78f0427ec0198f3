/*
 * Reads and writes installation analyses in inst_analyses with Anorm SQL over the injected
 * Database, and every method takes its own connection. The filtered reads build one SQL template
 * and run it twice: once as a count with no order or limit, and once for the rows. So the count
 * covers every match even when the rows are capped at 5000. Optional criteria are bound as
 * nullable parameters tested with "is null or", so an absent value turns its condition off. Reads
 * taking a list of installation ids return Nil for an empty list without opening a connection.
 */
package dao.installation.anorms

import javax.inject.Inject

import anorm.SqlParser.scalar
import anorm._
import dao.installation.domain._
import dao.installation.itf.InstallationAnalysisDao
import org.joda.time.DateTime
import play.api.db.Database

class AnormInstallationAnalysisDao @Inject()(database: Database) extends InstallationAnalysisDao {

  /**
   * Builds the raw SQL tail spliced after the order by. Only Some(true) removes the cap, so None
   * and Some(false) both give "limit 5000".
   */
  private def limit(forceLoad: Option[Boolean]) = if (forceLoad.contains(true)) "" else "limit 5000"

  /**
   * The number of analyses of the installation within the dates and of the parameter, and those
   * analyses (at most 5000 unless forceLoad).
   */
  override def get(params: InstallationAnalysisCriterias): (Int, Seq[InstallationAnalysis]) = database.withConnection { implicit c =>
    // The select list and suffix are spliced verbatim through #$, while each criterion is a bound
    // parameter used twice: once in the null test and once in the comparison. The ::timestamp and
    // ::text casts give PostgreSQL a type for a parameter sent as null.
    def query(select: String, suffix: String) =
      SQL"""#$select from inst_analyses where codeinstallation = ${params.id}
                and (${params.startDate.map(_.toDate)}::timestamp is null or dateanalyse >= ${params.startDate.map(_.toDate)})
                and (${params.endDate.map(_.toDate)}::timestamp is null or dateanalyse <= ${params.endDate.map(_.toDate)})
                and (${params.parameterCode}::text is null or codeparametre = ${params.parameterCode}) #$suffix"""
    // Counted with an empty suffix, so no order or limit applies. With 12000 matching analyses and
    // forceLoad None, the result is (12000, the 5000 latest analyses).
    val count = query("select count(*)", "").as(scalar[Int].single)
    val analyses = query("select *", s"order by dateanalyse desc ${limit(params.forceLoad)}").as(InstallationAnalysis.parser.*)
    (count, analyses)
  }

  /**
   * Keeps only the rows of get, so they share its 5000 cap unless forceLoad is Some(true).
   */
  override def getByCriterias(installationAnalysisCriterias: InstallationAnalysisCriterias): Seq[InstallationAnalysis] =
    get(installationAnalysisCriterias)._2

  /**
   * The last analysis of each parameter of each installation, before the date when there is one.
   */
  override def getLastMeasures(ids: Seq[Int], maxDate: Option[DateTime]): Seq[InstallationAnalysis] =
    // distinct on keeps the first row of each (codeinstallation, codeparametre) group in the order
    // by. Because dateanalyse is sorted descending, that row is the latest analysis at or before
    // maxDate, and with maxDate None every date qualifies.
    if (ids.isEmpty) Nil else database.withConnection { implicit c =>
      SQL"""select distinct on (codeinstallation, codeparametre) * from inst_analyses
              where codeinstallation in ($ids) and (${maxDate.map(_.toDate)}::timestamp is null or dateanalyse <= ${maxDate.map(_.toDate)})
              order by codeinstallation, codeparametre, dateanalyse desc""".as(InstallationAnalysis.parser.*)
    }

  /**
   * The analyses of the installations of a type, within the dates and of the parameters, and their number.
   */
  override def getByType(criterias: InstallationsAnalysisCriterias): (Seq[InstallationAnalysis], Int) = database.withConnection { implicit c =>
    // The dates are converted once for their four bindings. The parameter codes become an Array so
    // they bind as one SQL array for = any(...).
    val startDate = criterias.startDate.map(_.toDate)
    val endDate = criterias.endDate.map(_.toDate)
    val parameters: Array[String] = criterias.parameters.getOrElse(Nil).toArray
    // The parameter test binds criterias.parameters.isEmpty: None gives true and matches every
    // code, while Some(Nil) gives false with an empty array, so nothing matches. Unlike get, the
    // result puts rows first and the count second.
    def query(select: String, suffix: String) =
      SQL"""#$select from inst_analyses a inner join aep_installations i on i.codeinstallation = a.codeinstallation
                where (${criterias.installationType}::integer is null or i.typeinstallation = ${criterias.installationType})
                and ($startDate::timestamp is null or a.dateanalyse >= $startDate)
                and ($endDate::timestamp is null or a.dateanalyse <= $endDate)
                and (${criterias.parameters.isEmpty} or a.codeparametre = any($parameters)) #$suffix"""
    (query("select a.*", s"order by a.dateanalyse desc ${limit(criterias.forceLoad)}").as(InstallationAnalysis.parser.*),
      query("select count(*)", "").as(scalar[Int].single))
  }

  /**
   * No date filter or limit; rows are sorted by installation, then by ascending date, the reverse
   * of the other reads.
   */
  override def getByIds(ids: Seq[Int]): Seq[InstallationAnalysis] = if (ids.isEmpty) Nil else database.withConnection { implicit c =>
    SQL"select * from inst_analyses where codeinstallation in ($ids) order by codeinstallation, dateanalyse".as(InstallationAnalysis.parser.*)
  }

  /**
   * Each analysis is inserted separately within one transaction and the counts are summed, so
   * three analyses give 3 and an empty list gives 0. If any insert throws, withTransaction rolls
   * the others back.
   */
  override def create(installationAnalysis: Seq[InstallationAnalysis]): Int = database.withTransaction { implicit c =>
    installationAnalysis.map(analysis =>
      SQL"""insert into inst_analyses (codeinstallation, dateanalyse, codeproducteur, resultat, codeparametre, codeunite,
              coderemarque, referenceanalyse, commentaireanalyse)
            values (${analysis.code}, ${analysis.analysisDate.map(_.toDate)}, ${analysis.producerCode}, ${analysis.result},
              ${analysis.parameterCode}, ${analysis.unitCode}, ${analysis.remarkCode}, ${analysis.analysisRef},
              ${analysis.analysisComment})""".executeUpdate()
    ).sum
  }

  /**
   * The analyses of the industrial sites that have a discharge agreement, with the STEP they are linked to.
   */
  override def getAllConventionsAnalysis: Seq[InstallationConventionsAnalysis] = database.withConnection { implicit c =>
    // The inner joins keep only analyses of installations whose industrial site has
    // conventiondeversement true. The left joins keep an analysis that has no parameter label or
    // no linked station, leaving libellelong, idstation and stepnom null. stepnom is only set when
    // the link has typestation and typestationliee 7 and points at an installation of
    // typeinstallation 2.
    SQL"""select si.siret, i.nom, a.dateanalyse, a.resultat, a.codeparametre, p.libellelong, a.codeunite, a.commentaireanalyse,
                 ls.idstation, step.nom stepnom
            from inst_analyses a
              inner join aep_installations i on i.codeinstallation = a.codeinstallation
              inner join inst_sites_indus si on si.codeinstallation = i.codeinstallation
              left join analyses_parametres p on p.code = a.codeparametre
              left join lien_stations ls on (ls.idstationliee = i.identifiant and ls.typestation = 7 and ls.typestationliee = 7)
              left join aep_installations step on (step.identifiant = ls.idstation and step.typeinstallation = 2)
            where si.conventiondeversement = true
            order by i.nom, a.dateanalyse""".as(InstallationConventionsAnalysis.parser.*)
  }

  /**
   * Null parameter codes are excluded, which matters because the stats parser reads codeparametre
   * as a plain String. The left join returns a code missing from analyses_parametres with a null
   * name.
   */
  override def getInstallationAnalysisStats(idInstallation: Long): Seq[InstallationAnalysisStats] = database.withConnection { implicit c =>
    SQL"""select a.codeparametre, p.nom, count(*) nbanalyses, min(a.dateanalyse) datedebut, max(a.dateanalyse) datefin
            from inst_analyses a left join analyses_parametres p on p.code = a.codeparametre
            where a.codeinstallation = $idInstallation and a.codeparametre is not null
            group by a.codeparametre, p.nom order by a.codeparametre""".as(InstallationAnalysisStats.parser.*)
  }

  override def getInstallationAnalysisParameters(idInstallations: Seq[Int]): Seq[String] =
    if (idInstallations.isEmpty) Nil else database.withConnection { implicit c =>
      // Each parameter code measured on any of the installations appears once, sorted. Null codes
      // are filtered so that scalar[String] never meets a null.
      SQL"""select distinct codeparametre from inst_analyses where codeinstallation in ($idInstallations) and codeparametre is not null
              order by codeparametre""".as(scalar[String].*)
    }
}
