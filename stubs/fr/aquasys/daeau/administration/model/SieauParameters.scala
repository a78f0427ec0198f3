// Stand-in for the maker's model of an application parameter (not served by any registry).
package fr.aquasys.daeau.administration.model

case class SieauParameters(parameter: String, value: Option[String])
