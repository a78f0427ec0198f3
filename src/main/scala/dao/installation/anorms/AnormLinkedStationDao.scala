/*
 * Reads the links of a station from lien_stations, selecting rows whose idstation equals the given
 * parent code and parsing each with LinkedStation.parser.
 */
package dao.installation.anorms

import javax.inject.Inject

import anorm._
import dao.installation.itf.LinkedStationDao
import dao.installation.model.LinkedStation
import play.api.db.Database

/**
  * Implementation for linked station Dao
  */
class AnormLinkedStationDao @Inject() (database : Database)  extends LinkedStationDao {
  /**
    * @inheritdoc
    */
  override def getStationLinks(parentCode: String): Seq[LinkedStation] = {
    database.withConnection(implicit c => {
      SQL"select * from lien_stations where idstation=$parentCode".as(LinkedStation.parser.*)
    })
  }
}
