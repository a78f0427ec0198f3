/*
 * Checks the installation activity and Sandre code reads, the station list of a user, and the
 * error answer of a failing rpc handler.
 */
import dao.installation.rpc.{SandreCodeDao, UserDao}
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.Json
import support.TestSupport._

class StartTest {

  @Test def getActivitiesAnswersOverRabbitMQ(): Unit = {
    load()
    assertEquals(Json.arr(), rpc("installation.activities.read", "{}"))
    load("insert into inst_activites values ('C10', 'C10.1', 'Industries alimentaires', 1), ('C25', null, 'Métallurgie', 2)")
    // A null code2 is left out of the JSON object, and the fourth column never appears.
    assertEquals(Json.parse("""[{"code":"C10","code2":"C10.1","label":"Industries alimentaires"},{"code":"C25","label":"Métallurgie"}]"""),
      rpc("installation.activities.read", "{}"))
  }

  @Test def aFailingHandlerAnswersTheError(): Unit = {
    load()
    // With no form 42 loaded, the read fails, and the error text names the pgsse.form.read key.
    assertTrue((rpc("pgsse.form.read", "42") \ "error").as[String].contains("pgsse.form.read"))
  }

  @Test def sandreCodesComeFromTheStandIn(): Unit = {
    load("insert into codes_sandre values ('USAGES', 1, 'AEP', 'R1'), ('PIEZOMETRES.TYPEPROJECTION', 26, 'Lambert 93', null)")
    standIn()
    val codes = instance[SandreCodeDao].getAll
    // Rows come back sorted by field, with a null reference as None.
    assertEquals(Seq(("PIEZOMETRES.TYPEPROJECTION", 26, None), ("USAGES", 1, Some("R1"))), codes.map(c => (c.field, c.code, c.reference)))
  }

  @Test def availableStationsComeFromTheStandIn(): Unit = {
    load("insert into utilisateurs_stations values ('jdoe', 'installation', 'I2'), ('jdoe', 'installation', 'I1'), ('jdoe', 'quality', 'Q1'), ('other', 'installation', 'I3')")
    standIn()
    // Only jdoe's installation entries are returned, sorted, although I2 was inserted first.
    assertEquals(Seq("I1", "I2"), instance[UserDao].getAvailableStation("jdoe", "installation", "SIEAU"))
    assertEquals(Nil, instance[UserDao].getAvailableStation("nobody", "installation", "SIEAU"))
  }
}
