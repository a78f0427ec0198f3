/*
 * Drives the PGSSE campaign handlers through rpc calls. A diagnostic is created first, and its id
 * becomes the body of pgsse.campaign.create. The id that call returns is then used to read,
 * update, delete and attach forms. The in-progress query is checked against campaign status, the
 * calling user and the diagnostic's survey and collectivity.
 */
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.{JsNull, JsObject, Json}
import support.TestSupport._

class PgsseCampaignTest {

  private def id(key: String, body: String, user: String = "jdoe"): Long = (rpc(key, body, user) \ "id").as[Long]

  private def diagnostic(survey: Int, collectivity: Int): Long =
    id("pgsse.diagnostic.create", s"""{"user": "jdoe", "idSurvey": $survey, "idCollectivity": $collectivity}""")

  /**
   * Collects every idCampaign found anywhere in the answer, so the order of the returned campaigns
   * is part of each assertion.
   */
  private def inProgress(params: String, user: String = "jdoe"): Seq[Long] =
    (rpc("pgsse.phase1.inprogress.read", s"""{"user": "$user", "params": $params}""", user) \\ "idCampaign").map(_.as[Long]).toSeq

  @Test def campaignLifeCycle(): Unit = {
    load()
    val diag = diagnostic(1, 7)
    val campaign = id("pgsse.campaign.create", s"""{"user": "jdoe", "id": $diag}""")
    val read = rpc("pgsse.campaign.read", campaign.toString).as[JsObject]
    // The campaign takes idSurvey 1 from its diagnostic and starts with status 1 and no forms. The
    // two dates are dropped before comparing because the test does not fix their values.
    assertEquals(Json.obj("idCampaign" -> campaign, "idDiagnostic" -> diag, "idSurvey" -> 1, "status" -> 1, "updateLogin" -> "jdoe",
      "link_forms" -> Json.arr()), read - "startDate" - "updateDate")
    assertEquals(Seq(campaign), inProgress("{}"))

    val closed = read ++ Json.obj("status" -> 2, "endDate" -> 1700000000000L)
    assertEquals(Json.obj("update" -> 1), rpc("pgsse.campaign.update", Json.obj("user" -> "jdoe", "campaign" -> closed).toString))
    val updated = rpc("pgsse.campaign.read", campaign.toString)
    assertEquals((2, 1700000000000L), ((updated \ "status").as[Int], (updated \ "endDate").as[Long]))
    // Moving to status 2 is enough to take the campaign out of the in-progress list.
    assertEquals(Nil, inProgress("{}"))

    assertEquals(Json.obj("delete" -> 1), rpc("pgsse.campaign.delete", campaign.toString))
    // A deleted campaign reads back as JSON null rather than as an error object.
    assertEquals(JsNull, rpc("pgsse.campaign.read", campaign.toString))
  }

  @Test def getPhase1InProgressFiltersOnTheDiagnosticAndTheUser(): Unit = {
    load()
    val first = id("pgsse.campaign.create", s"""{"user": "jdoe", "id": ${diagnostic(1, 7)}}""")
    val second = id("pgsse.campaign.create", s"""{"user": "jdoe", "id": ${diagnostic(2, 8)}}""")
    id("pgsse.campaign.create", s"""{"user": "other", "id": ${diagnostic(1, 7)}}""", "other")
    // The campaign created by other is absent from jdoe's list. idCollectivity 7 keeps only the
    // first because the second diagnostic has collectivity 8.
    assertEquals(Seq(first, second), inProgress("{}"))
    assertEquals(Seq(second), inProgress("""{"idSurvey": 2}"""))
    assertEquals(Seq(first), inProgress("""{"idCollectivity": 7}"""))
  }

  @Test def campaignFormShowsInItsCampaignAndDiagnostic(): Unit = {
    load()
    val diag = diagnostic(3, 7)
    val campaign = id("pgsse.campaign.create", s"""{"user": "jdoe", "id": $diag}""")
    val other = id("pgsse.campaign.create", s"""{"user": "jdoe", "id": $diag}""")
    val form = id("pgsse.campaign.form.create", s"""{"user": "jdoe", "idCampaign": $campaign, "stationType": 7, "idInstallation": 12}""")
    id("pgsse.campaign.form.create", s"""{"user": "jdoe", "idCampaign": $other, "stationType": 7, "idInstallation": 13}""")

    val forms = (rpc("pgsse.campaign.read", campaign.toString) \ "link_forms").as[Seq[JsObject]]
    // Only this campaign's form appears. idVisit is the id returned by form.create, siteType and
    // siteCode come from stationType and idInstallation, and idSurvey 3 comes from the diagnostic.
    assertEquals(Seq(Json.obj("idVisit" -> form, "idCampaign" -> campaign, "idSurvey" -> 3, "siteType" -> 7, "siteCode" -> 12,
      "updateLogin" -> "jdoe", "nbAnswers" -> 0, "nbDangers" -> 0)), forms.map(_ - "updateDate"))
    // The diagnostic instead gathers the forms of both its campaigns, 12 then 13.
    assertEquals(Seq(12, 13), (rpc("pgsse.diagnostic.read", diag.toString) \ "link_forms" \\ "siteCode").map(_.as[Int]))
  }

  @Test def invalidBodiesAnswerTheirHandlersError(): Unit = {
    load()
    val error400 = Json.obj("error" -> 400)
    val createError = Json.obj("error" -> "Can't validate elements to create diagnostic")
    // Both create handlers answer the same message text when a field is missing: user here,
    // stationType on the next line.
    assertEquals(createError, rpc("pgsse.campaign.create", """{"id": 1}"""))
    assertEquals(createError, rpc("pgsse.campaign.form.create", """{"user": "jdoe", "idCampaign": 1, "idInstallation": 12}"""))
    assertEquals(Json.obj("error" -> "Can't get phase1 progress."), rpc("pgsse.phase1.inprogress.read", """{"user": "jdoe"}"""))
    assertEquals(Json.obj("error" -> "Can't validate id from path."), rpc("pgsse.campaign.read", "\"one\""))
    assertEquals(error400, rpc("pgsse.campaign.update", """{"user": "jdoe", "campaign": {"idCampaign": 1}}"""))
    assertEquals(error400, rpc("pgsse.campaign.delete", "{}"))
  }
}
