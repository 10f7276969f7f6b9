/*
 * Builds count models by composing a negative-binomial level with 24- and 168-period seasonal
 * components.
 */
package com.github.lanteren.examples

import akka.stream.scaladsl.Source
import com.github.lanteren.model._, Model._

trait TrafficModel {
  val weeklyMod = compose(compose(negBin, seasonal(24)), seasonal(168))
}

trait NegBinomialTest {
  val model = compose(negBin, seasonal(24)).run
  def dataStream: Source[Data, _] = ???
}
