/*
 * Exercises the installation event DAO through a full create, read, update and delete cycle, and
 * checks the mail sent for an event. The first installation's name contains <, > and &, so the
 * mail test can tell the escaped HTML body from the raw subject.
 */
import java.nio.file.{Files, Paths}

import dao.installation.domain.input.InstallationEventInput
import dao.installation.itf.InstallationEventDao
import dao.installation.rpc.MailDao
import fr.aquasys.daeau.administration.model.SieauParameters
import fr.aquasys.daeau.installation.itf.InstallationDao
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json.Json
import support.TestSupport._

import scala.jdk.CollectionConverters._

class InstallationEventTest {

  private val date = new DateTime(2024, 5, 6, 0, 0)

  @Before def installations(): Unit =
    load("insert into aep_installations (identifiant, nom, typeinstallation) values ('F1', 'Forage <Nord> & Co', 0), ('F2', 'Forage Sud', 0)")

  /**
   * insert returns (installation, event id), and ids are counted per installation, so installation
   * 2's first event is 1 again. find on a pair that does not exist gives None.
   */
  @Test def eventLifeCycle(): Unit = {
    val dao = instance[InstallationEventDao]
    assertEquals((1, 1), dao.insert(InstallationEventInput(1, Some(date), None, Some("P"), Some("Visite"), None), "jdoe"))
    assertEquals((1, 2), dao.insert(InstallationEventInput(1, Some(date), None, Some("C"), Some("Fuite"), Some(3)), "jdoe"))
    assertEquals((1, 1), dao.insert(InstallationEventInput(2, None, None, None, None, None), "jdoe"))

    assertEquals(Seq((1, 1, Some("F1")), (1, 2, Some("F1")), (2, 1, Some("F2"))), dao.getAll().map(e => (e.idInstallation, e.id, e.installationCode)))
    assertEquals(Seq(Some("Visite"), Some("Fuite")), dao.getEventsByInstallation(1).map(_.comment))
    assertEquals(Seq((1, 1), (1, 2), (2, 1)), dao.getEventsByInstallations(Seq(1, 2)).map(e => (e.code, e.id)))
    // The creating login is stored as updateLogin; update replaces it with the caller's login and
    // returns 1 for the changed event.
    val leak = dao.find(1, 2).get
    assertEquals((Some(date), Some("C"), Some(3), Some("jdoe")), (leak.date, leak.eventType, leak.idCampaign, leak.updateLogin))
    assertEquals(None, dao.find(2, 2))

    assertEquals(1, dao.update(leak.copy(comment = Some("Fuite réparée")), "admin"))
    assertEquals((Some("Fuite réparée"), Some("admin")), dao.find(1, 2).map(e => (e.comment, e.updateLogin)).get)
    // The campaign is passed as the Double 3.0, and the event carrying campaign 3 is found for the
    // creating login. After deleting event 1, only event 2 remains for installation 1.
    assertEquals(Seq((1, 2)), dao.getCampaignEvent(3.0, "jdoe").map(e => (e.code, e.id)))
    assertEquals(1, dao.delete(1, 1))
    assertEquals(None, dao.find(1, 1))
    assertEquals(Seq(2), dao.getEventsByInstallation(1).map(_.id))
  }

  /**
   * The mail is expected as one JSON line in target/mails.jsonl, and the file is deleted first so
   * that only this event's mail is counted.
   */
  @Test def mailOfAnEvent(): Unit = {
    val outbox = Paths.get("target/mails.jsonl")
    Files.deleteIfExists(outbox)
    standIn()
    instance[InstallationEventDao].insert(InstallationEventInput(1, Some(date), Some(new DateTime(2024, 5, 6, 14, 30)), Some("C"), Some("Fuite"), None), "jdoe")
    val event = instance[InstallationEventDao].find(1, 1).get
    val installation = database.withConnection(implicit c => instance[InstallationDao].getWC(1)).get
    val parameters = Seq(SieauParameters("applicationName", Some("SIEau")), SieauParameters("supportMailAddress", Some("support@example.org")),
      SieauParameters("companyAddress", Some("1 rue de l'Eau")), SieauParameters("supportPhoneNumber", Some("0102030405")))
    instance[MailDao].sendMail("jdoe@example.org", event, installation, parameters)

    // Polls up to 100 times at 100 ms intervals, so the test passes even if the mail is written
    // after sendMail returns.
    Iterator.continually(Files.exists(outbox)).take(100).takeWhile(!_).foreach(_ => Thread.sleep(100))
    val mails = Files.readAllLines(outbox).asScala.map(Json.parse)
    assertEquals(1, mails.size)
    // Type C is rendered as Critique. The subject keeps the name raw while the HTML body escapes
    // it, and the body shows the end time 14:30 formatted as yyyy/MM/dd à HH:mm:ss followed by the
    // login.
    assertEquals("[Evenement] Critique sur l'installation [F1] Forage <Nord> & Co", (mails.head \ "subject").as[String])
    assertEquals(("jdoe@example.org", true), ((mails.head \ "to").as[String], (mails.head \ "isHtml").as[Boolean]))
    val content = (mails.head \ "message").as[String]
    Seq("SIEau", "[F1] Forage &lt;Nord&gt; &amp; Co", "<b>Critique</b>", "le 2024/05/06 à 14:30:00 par jdoe", "Commentaire : Fuite",
      "support@example.org", "0102030405", "1 rue de l'Eau").foreach(part => assertTrue(part, content.contains(part)))
    // The body must contain no brace once it is built.
    assertFalse(content.contains("{"))
  }
}
