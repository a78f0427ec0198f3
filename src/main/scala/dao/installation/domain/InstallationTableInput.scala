/*
 * Gives the installation table filters a JSON form built by Jsonx from the case class. Every field
 * is an Option defaulting to None, so a request may carry any subset of them.
 */
package dao.installation.domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/**
 * Filters of the installation table; an absent field does not filter.
 */
case class InstallationTableInput(city: Option[String] = None, installationType: Option[Int] = None, dataOrigin: Option[Int] = None,
                                  withoutCode: Option[Boolean] = None, status: Option[Int] = None, filterIds: Option[Seq[Int]] = None,
                                  searchValue: Option[String] = None, referentIds: Option[Seq[Int]] = None,
                                  operatorIds: Option[Seq[Int]] = None, forceLoad: Option[Boolean] = None)

object InstallationTableInput {
  implicit val format: Format[InstallationTableInput] = Jsonx.formatCaseClass[InstallationTableInput]
}
