/*
 * Exercises PGSSE forms with their answers, dangers and documents. newForm builds a diagnostic, a
 * campaign and one form on site 7/12 through rpc and returns the form id. update then sends a form
 * read back from the handler with its answer and danger lists replaced. Other tests call DangerDao
 * and DangerDocDao directly, including two danger writes on separate connections that both need
 * new ids.
 */
import anorm.SqlParser.scalar
import dao.pgsse.survey.danger.{DangerDao, DangerWithLinks}
import dao.pgsse.survey.danger.doc.{DangerDoc, DangerDocDao}
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.{JsObject, JsValue, Json}
import support.TestSupport._

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._
import scala.concurrent.{Await, Future}

class PgsseFormTest {

  /**
   * Sent as formDate on every update, and also expected as the definition date of a danger sent
   * without one.
   */
  private val formDate = 1700000000000L

  private def newForm(): Long = {
    load()
    val diag = (rpc("pgsse.diagnostic.create", """{"user": "jdoe", "idSurvey": 1, "idCollectivity": 7}""") \ "id").as[Long]
    val campaign = (rpc("pgsse.campaign.create", s"""{"user": "jdoe", "id": $diag}""") \ "id").as[Long]
    (rpc("pgsse.campaign.form.create", s"""{"user": "jdoe", "idCampaign": $campaign, "stationType": 7, "idInstallation": 12}""") \ "id").as[Long]
  }

  /**
   * The ++ overwrites formDate, link_answers and link_dangers in the form that was read, so the
   * ids and other fields it already holds go back unchanged.
   */
  private def update(form: JsValue, answers: Seq[JsObject], dangers: Seq[JsObject]): JsValue =
    rpc("pgsse.form.update", Json.obj("user" -> "jdoe", "form" -> (form.as[JsObject] ++ Json.obj("formDate" -> formDate,
      "link_answers" -> answers, "link_dangers" -> dangers))).toString)

  private def doc(name: String) = Json.obj("docName" -> name, "description" -> s"$name description")

  @Test def formLifeCycle(): Unit = {
    val id = newForm()
    val form = rpc("pgsse.form.read", id.toString)
    val answers = Seq(
      Json.obj("idQuestion" -> 1, "answerText" -> "oui", "idSurvey" -> 1, "link_documents" -> Seq(doc("photo.jpg"), doc("plan.pdf"))),
      Json.obj("idQuestion" -> 2, "answerLong" -> 42, "answerBool" -> true, "answerDate" -> 1600000000000L))
    val dangers = Seq(
      Json.obj("idDanger" -> 5, "idVisit" -> id, "siteType" -> 7, "siteCode" -> 12, "comment" -> "fuite", "definitionDate" -> 1690000000000L,
        "link_documents" -> Seq(doc("fuite.jpg"))),
      Json.obj("siteType" -> 7, "siteCode" -> 12, "comment" -> "clôture"))
    // form row, 2 answers, 2 answer documents, 2 dangers, 1 danger document
    assertEquals(Json.obj("update" -> 8), update(form, answers, dangers))

    val read = rpc("pgsse.form.read", id.toString)
    assertEquals(formDate, (read \ "formDate").as[Long])
    val readAnswers = (read \ "link_answers").as[Seq[JsObject]]
    assertEquals(Seq(Some("oui"), None), readAnswers.map(a => (a \ "answerText").asOpt[String]))
    assertEquals(Seq(Some(true), Some(42), Some(1600000000000L)), Seq((readAnswers(1) \ "answerBool").asOpt[Boolean],
      (readAnswers(1) \ "answerLong").asOpt[Int], (readAnswers(1) \ "answerDate").asOpt[Long]))
    assertEquals(Seq(Seq("photo.jpg", "plan.pdf"), Nil), readAnswers.map(a => (a \ "link_documents" \\ "docName").map(_.as[String]).toSeq))
    val readDangers = (read \ "link_dangers").as[Seq[JsObject]]
    // The danger sent without idDanger gets 6, one above the 5 of the first, and its missing
    // definitionDate is filled from formDate.
    assertEquals(Seq((5, 1690000000000L, Seq("fuite.jpg")), (6, formDate, Nil)), readDangers.map(d =>
      ((d \ "idDanger").as[Int], (d \ "definitionDate").as[Long], (d \ "link_documents" \\ "docName").map(_.as[String]).toSeq)))

    // form row, 2 answers deleted and 1 inserted (its documents, not sent, are kept), 2 dangers deleted and 1 inserted
    assertEquals(Json.obj("update" -> 7), update(read, answers.take(1).map(_ - "link_documents"), dangers.drop(1)))
    val replaced = rpc("pgsse.form.read", id.toString)
    assertEquals(Seq(1), (replaced \ "link_answers").as[Seq[JsObject]].map(a => (a \ "idQuestion").as[Int]))
    assertEquals(Seq("photo.jpg", "plan.pdf"), (replaced \ "link_answers" \\ "docName").map(_.as[String]))
    assertEquals(Seq("clôture"), (replaced \ "link_dangers" \\ "comment").map(_.as[String]))

    assertEquals(Json.obj("delete" -> 1), rpc("pgsse.form.delete", id.toString))
    assertTrue(rpc("pgsse.form.read", id.toString).as[JsObject].keys.contains("error"))
    // Deleting the form also removed its answers, leaving pgsse_reponses empty.
    assertEquals(0L, query("select count(*) from pgsse_reponses")(scalar[Long].single))
  }

  @Test def concurrentDangerUpdatesTakeDistinctIds(): Unit = {
    val first = newForm()
    // The second form copies the first form's campaign and sits on site 7/13; returning codevisite
    // gives its id.
    val second = query("insert into pgsse_formulaires (codecampagne, typesite, codesite) select codecampagne, 7, 13 from pgsse_formulaires returning codevisite")(scalar[Long].single)
    val dangers = instance[DangerDao]
    // Autocommit is off, so the first danger written below stays uncommitted until c.commit().
    val c = database.getConnection(false)
    try {
      dangers.updateDangersWC(first, None, Seq(DangerWithLinks(comment = Some("fuite"))))(c)
      val other = Future(dangers.updateDangers(second, None, Seq(DangerWithLinks(comment = Some("clôture")))))
      // The pause lets the other write reach the database while the first transaction is still
      // open. The final ids 1 and 2 show the second write did not also take 1.
      Thread.sleep(500)
      c.commit()
      Await.result(other, 30.seconds)
    } finally c.close()
    assertEquals(Seq(1L, 2L), query("select iddanger from pgsse_dangers order by 1")(scalar[Long].*))
  }

  @Test def dangersOfASiteAtADate(): Unit = {
    load("""insert into pgsse_dangers (iddanger, typesite, codesite, datedefinition, dateresolution) values
      (1, 7, 12, '2024-01-01', null), (2, 7, 12, '2024-01-01', '2024-06-01'), (3, 7, 12, '2024-06-01', null),
      (4, 8, 12, '2024-01-01', null), (5, 7, 13, '2024-01-01', null), (6, 7, 12, '2024-01-01', '2024-07-01')""")
    val dangers = database.withConnection(implicit c => instance[DangerDao].getDangersWC(12L, 7L, new DateTime(2024, 6, 1, 0, 0)))
    // Only site type 7 with code 12 matches. Danger 3, defined on the query date itself, and
    // danger 2, resolved on it, are left out. Danger 6, resolved later, stays.
    assertEquals(Seq(1L, 6L), dangers.flatMap(_.idDanger).sorted)
  }

  @Test def documentsOfADanger(): Unit = {
    val id = newForm()
    val docs = instance[DangerDocDao]
    val visitDoc = DangerDoc(idDanger = Some(3), docName = Some("a.jpg"), idVisit = Some(id))
    // This write is scoped to the form id as well as to danger 3, and the document carries that
    // idVisit.
    assertEquals(1, docs.updateDangerDocs(id, 3, Seq(visitDoc)))
    database.withTransaction { implicit c =>
      assertEquals(Seq("a.jpg"), docs.getDangerDocsWC(3L).flatMap(_.docName))
      // An empty list writes nothing and leaves the stored document in place.
      assertEquals(0, docs.updateDangerDocsWC(3L, Nil))
      assertEquals(Seq("a.jpg"), docs.getDangerDocsWC(3L).flatMap(_.docName))
      // The count of 3 covers the stored a.jpg being replaced plus the two new documents. These
      // carry no idVisit, so the lookup by form id and danger then finds none.
      assertEquals(3, docs.updateDangerDocsWC(3L, Seq(DangerDoc(docName = Some("b.jpg")), DangerDoc(docName = Some("c.jpg")))))
      assertEquals(Seq("b.jpg", "c.jpg"), docs.getDangerDocsWC(3L).flatMap(_.docName).sorted)
      assertEquals(Nil, docs.getDangerDocsWC(id, 3L))
      assertEquals(2, docs.deleteDangerDocsWC(3L))
      assertEquals(Nil, docs.getDangerDocsWC(3L))
    }
  }

  @Test def invalidBodiesAnswerTheirHandlersError(): Unit = {
    load()
    assertEquals(Json.obj("error" -> "Can't validate id from path."), rpc("pgsse.form.read", "null"))
    assertEquals(Json.obj("error" -> 400), rpc("pgsse.form.update", """{"user": "jdoe", "form": {"idVisit": 1}}"""))
    // "[]" is not a form id, so delete answers error 400.
    assertEquals(Json.obj("error" -> 400), rpc("pgsse.form.delete", "[]"))
  }
}
