/*
 * Covers PGSSE surveys and diagnostics through rpc calls. surveys() loads the surveys, which are
 * then read whole or filtered to the questions matching a station and installation type.
 * Diagnostics are created, read, updated and deleted, and listed for the calling user with
 * optional search fields. The last test checks the error each handler answers for a malformed
 * body.
 */
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.{JsNull, JsValue, Json}
import support.TestSupport._

class PgsseSurveyDiagnosticTest {

  private def surveys(): Unit = load(
    "insert into pgsse_enquetes (titre, description) values ('PGSSE', 'Plan de gestion'), ('Autre', null)",
    """insert into pgsse_questions (idenquete, idparagraphe, libelle, typestation, typeinstallation) values
       (1, 1, 'Any installation', 7, null), (1, 1, 'Boreholes', 7, 0), (1, 2, 'Quality station', 8, null),
       (1, 2, 'Every station', null, null), (2, 1, 'Other survey', null, null)""")

  @Test def getAllSurvey(): Unit = {
    surveys()
    assertEquals(Seq("PGSSE", "Autre"), (rpc("pgsse.survey.all.read", "{}") \\ "title").map(_.as[String]))
  }

  @Test def getSurveyKeepsTheQuestionsThatApply(): Unit = {
    surveys()
    def questions(body: String) = (rpc("pgsse.survey.read", body) \ "link_questions" \\ "label").map(_.as[String])
    // Survey 1 keeps the questions whose station type is 7 or null and whose installation type is
    // 0 or null. 'Other survey' belongs to survey 2, and 'Quality station' has station type 8.
    assertEquals(Seq("Any installation", "Boreholes", "Every station"), questions("""{"idSurvey": 1, "stationType": 7, "installationType": 0}"""))
    // Without installationType, only questions with a null installation type remain, so
    // 'Boreholes' goes.
    assertEquals(Seq("Any installation", "Every station"), questions("""{"idSurvey": 1, "stationType": 7}"""))
    assertEquals(Seq("Quality station", "Every station"), questions("""{"idSurvey": 1, "stationType": 8, "installationType": null}"""))
    // stationType is required: leaving it out answers this error rather than every question.
    assertEquals(Json.obj("error" -> "Can't get phase1 list."), rpc("pgsse.survey.read", """{"idSurvey": 1}"""))
  }

  private def create(body: String, user: String = "jdoe"): Long = (rpc("pgsse.diagnostic.create", body, user) \ "id").as[Long]

  @Test def diagnosticLifeCycle(): Unit = {
    load()
    val id = create("""{"user": "jdoe", "idSurvey": 1, "idCollectivity": 7}""")
    val diagnostic = rpc("pgsse.diagnostic.read", id.toString)
    assertEquals(Json.obj("idDiagnostic" -> id, "idSurvey" -> 1, "idCollectivity" -> 7, "status" -> 1, "updateLogin" -> "jdoe",
      "link_forms" -> Json.arr()), diagnostic.as[play.api.libs.json.JsObject] - "updateDate")

    val changed = diagnostic.as[play.api.libs.json.JsObject] ++ Json.obj("idSector" -> 3, "idUdi" -> 4, "status" -> 2)
    // The body names user x, but the stored updateLogin becomes admin, the user passed to rpc.
    assertEquals(Json.obj("update" -> 1), rpc("pgsse.diagnostic.update", Json.obj("user" -> "x", "diagnostic" -> changed).toString, "admin"))
    val read = rpc("pgsse.diagnostic.read", id.toString)
    assertEquals(Seq(3, 4, 2), Seq("idSector", "idUdi", "status").map(f => (read \ f).as[Int]))
    assertEquals("admin", (read \ "updateLogin").as[String])

    assertEquals(Json.obj("delete" -> 1), rpc("pgsse.diagnostic.delete", id.toString))
    assertEquals(JsNull, rpc("pgsse.diagnostic.read", id.toString))
    // Deleting a diagnostic that no longer exists answers a count of 0, not an error.
    assertEquals(Json.obj("delete" -> 0), rpc("pgsse.diagnostic.delete", id.toString))
  }

  @Test def getPhase1ListFiltersOnTheSearchAndTheUser(): Unit = {
    load()
    val first = create("""{"user": "jdoe", "idSurvey": 1, "idCollectivity": 7, "idSector": 3, "idUdi": null}""")
    val second = create("""{"user": "jdoe", "idSurvey": 2, "idCollectivity": 7}""")
    // Created by other, this diagnostic never appears in jdoe's lists below.
    create("""{"user": "other", "idSurvey": 1, "idCollectivity": 7}""", "other")
    def list(params: String): Seq[Long] =
      (rpc("pgsse.phase1.list.read", s"""{"user": "jdoe", "params": $params}""") \\ "idDiagnostic").map(_.as[Long]).toSeq
    assertEquals(Seq(first, second), list("{}"))
    assertEquals(Seq(first), list("""{"idSurvey": 1}"""))
    // The second diagnostic has no sector, so adding idSector 3 to the collectivity keeps only the
    // first.
    assertEquals(Seq(first), list("""{"idCollectivity": 7, "idSector": 3}"""))
    // No diagnostic was created with idUdi 9, so the list is empty.
    assertEquals(Nil, list("""{"idUdi": 9}"""))
  }

  @Test def invalidBodiesAnswerTheirHandlersError(): Unit = {
    load()
    val error400: JsValue = Json.obj("error" -> 400)
    assertEquals(Json.obj("error" -> "Can't validate elements to create diagnostic"),
      rpc("pgsse.diagnostic.create", """{"user": "jdoe", "idSurvey": "one", "idCollectivity": 7}"""))
    assertEquals(Json.obj("error" -> "Can't get phase1 list."), rpc("pgsse.phase1.list.read", """{"params": {}}"""))
    assertEquals(Json.obj("error" -> "Can't validate DangerManagerParams from path."), rpc("pgsse.diagnostic.read", """{"id": 1}"""))
    assertEquals(error400, rpc("pgsse.diagnostic.update", """{"user": "jdoe", "diagnostic": {"idDiagnostic": 1}}"""))
    // A quoted "1" is a string, not a number, so delete answers 400.
    assertEquals(error400, rpc("pgsse.diagnostic.delete", "\"1\""))
  }
}
