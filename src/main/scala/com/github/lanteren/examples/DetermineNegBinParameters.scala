/*
 * Streams observations in batches of 500 and, for each batch, runs two Metropolis-style chains
 * whose likelihood comes from a particle filter over the negative binomial model, writing each
 * chain to a JSON file. It starts from parameters read from disk, and shuts the actor system down
 * once the stream ends.
 */
package com.github.lanteren.examples

import akka.actor.ActorSystem
import akka.stream.ActorMaterializer
import akka.stream.scaladsl._
import cats.Id
import com.github.lanteren.model._
import spray.json._

object DetermineNegBinParameters extends App with NegBinomialTest with DataProtocols {
  implicit val system = ActorSystem("TrafficNegBin")
  implicit val materializer = ActorMaterializer()
  import system.dispatcher

  def resample: Resample[State, Id] = 
    (p, w) => Resampling.systematicResampling(p, w)

  def initParams = {
    val file = scala.io.Source.fromFile("data/NegBin/ActualParameters.json")
    // The finally block closes the file even when parsing or conversion fails.
    try file.getLines.mkString.parseJson.convertTo[Parameters] finally file.close()
  }

  def chain(scale: Double, outfile: String, particles: Int) = {
    dataStream.
      grouped(500).
      mapConcat(d => (1 to 2).map(i => (d, i))).
      mapAsync(2) {
        case (data, chainNum) =>
          val filter = (p: Parameters) => ParticleFilter.filterLlState(data.toVector, resample, particles)(model(p))
          // With the call below, chain 1 writes to data/NegBin/NegBinComposed-150-0.05-1.json; the
          // prior returns 0.0 for every parameter set.
          Streaming.pmmhToJsonSerial(s"data/NegBin/$outfile-$particles-$scale-$chainNum.json", initParams, filter,
            Parameters.perturb(scale), (p: Parameters) => 0.0, 1000000)
      }.runWith(Sink.onComplete { s =>
        println(s)
        // Runs on success or failure, so the application always exits.
        system.terminate()
      })
  }

  chain(0.05, "NegBinComposed", 150)
}
