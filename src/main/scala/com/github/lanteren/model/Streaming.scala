/*
 * Holds the streaming and IO helpers around the models. Posterior samples are written and read as
 * newline-delimited JSON, and DataProtocols encodes State and Parameters trees. Forecasting pushes
 * a 1000-particle cloud forward through each incoming time. summariseForecast turns one cloud of
 * draws into a mean and quantile band, whose Show form is comma-separated text.
 */
package com.github.lanteren.model

import akka.stream._, scaladsl._
import akka.util.ByteString
import breeze.stats.distributions.Rand
import cats.{Id, Show}
import java.nio.file.Paths
import scala.concurrent.Future
import spray.json._
import DataTypes._

object Streaming {
  def writeStreamToFile(file: String): Sink[String, Future[IOResult]] =
    Flow[String].map(s => ByteString(s + "\n")).toMat(FileIO.toPath(Paths.get(file)))(Keep.right)

  def readPosterior[A: JsonReader](file: String, burnin: Int, thin: Int) =
    FileIO.fromPath(Paths.get(file)).via(Framing.delimiter(ByteString("\n"), Int.MaxValue, true))
      .map(_.utf8String).drop(burnin).grouped(thin).map(_.head.parseJson.convertTo[A])

  def pmmhToJsonSerial(file: String, init: Parameters, filter: Parameters => (Double, StateSpace),
    perturb: Parameters => Rand[Parameters], prior: Parameters => Double, iters: Int): Future[IOResult] = ???
}

object Resampling {
  def systematicResampling[S](particles: Vector[S], weights: Vector[Double]): Vector[S] = ???
}

object ParticleFilter {
  def filterLlState(data: Vector[Data], resample: Resample[State, Id], particles: Int)(mod: Model): (Double, StateSpace) = ???
}

object Utilities {
  def createDist[A, B](s: Seq[A], f: A => B): Rand[B] = Rand.choose(s).map(f)
}

case class Forecast(t: Time, mean: Double, lower: Double, upper: Double)

object Forecast { implicit val show: Show[Forecast] = Show.show(_.productIterator.mkString(", ")) }

object SimulateData {
  def forecast(mod: Parameters => Model, t0: Time, init: Rand[(Parameters, State)]) =
    // scan emits its seed first, so drop(1) removes the untouched t0 cloud. Each particle moves by
    // t minus the previous time, so times must arrive in increasing order.
    Flow[Time].scan((t0, init.sample(1000).toVector)) { case ((s, cloud), t) =>
      (t, cloud.map { case (p, x) => (p, mod(p).step(x, t - s).draw) })
    }.drop(1).map { case (t, cloud) => Rand.choose(cloud).map { case (p, x) => (t, p, x) } }

  def summariseForecast(mod: Parameters => Model, interval: Double)(draws: Vector[(Time, Parameters, State)]) = {
    // Each draw gets its own model from its parameters and one simulated count; the counts are
    // sorted for quantile lookup.
    val ys = draws.map { case (t, p, x) => val m = mod(p); m.observation(m.f(x, t)).draw.toDouble }.sorted
    // Nearest-rank lookup: with 1000 draws and interval 0.95, the lower index is round(0.025 *
    // 999) = 25 and the upper is round(0.975 * 999) = 974. Empty draws fail.
    def quantile(q: Double) = ys((q * (ys.size - 1)).round.toInt)
    Forecast(draws.head._1, ys.sum / ys.size, quantile((1 - interval) / 2), quantile((1 + interval) / 2))
  }
}

trait DataProtocols extends DefaultJsonProtocol {
  def treeFormat[T, L <: T: JsonFormat](branch: (T, T) => T, children: PartialFunction[T, (T, T)]) = new JsonFormat[T] {
    // A branch is written as a two-element array of its children; anything else is written through
    // the leaf format L.
    def write(t: T) = children.lift(t).fold(t.asInstanceOf[L].toJson)(c => JsArray(write(c._1), write(c._2)))
    def read(j: JsValue) = j match {
      // Any two-element array is read as a branch. This works because leaves encode as JSON
      // objects.
      case JsArray(Vector(l, r)) => branch(read(l), read(r))
      case _ => j.convertTo[L]
    }
  }

  implicit val leafFormat = jsonFormat1(Leaf)
  implicit val leafParameterFormat = jsonFormat4(LeafParameter)
  implicit val stateFormat = treeFormat[State, Leaf](Branch, { case Branch(l, r) => (l, r) })
  implicit val parametersFormat = treeFormat[Parameters, LeafParameter](BranchParameter, { case BranchParameter(l, r) => (l, r) })
  implicit val stateSpaceFormat = jsonFormat2(StateSpace)
  implicit val metropStateFormat = jsonFormat3(MetropState)
}
