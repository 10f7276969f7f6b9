/*
 * Checks the simulated forecast CSV and how the weekly model splits into component contributions.
 */
package com.github.lanteren.examples

import com.github.lanteren.model._, Model._
import org.junit._, Assert._
import scala.concurrent._, duration._
import SimulateTraffic._

class SimulateTrafficTest {
  @Test def forecast: Unit = {
    main(Array())
    Await.result(res, 5.minutes)
    val rows = io.Source.fromFile("data/SimulatedTraffic.csv").getLines.map(_.split(", ").map(_.toDouble)).toList
    assertEquals(6001, rows.size)
    // Row i must carry time i/12, so the 6001 rows run from 0 to 500 in steps of 1/12.
    for ((Array(t, mean, lower, upper), i) <- rows.zipWithIndex) {
      assertEquals(i / 12.0, t, 1e-9)
      assertTrue(lower <= mean && mean <= upper)
    }
  }

  @Test def helpers: Unit = {
    val p = LeafParameter(0, 1, 1, 1)
    val mod = weeklyMod(BranchParameter(BranchParameter(p, p), p))
    val s = mod.x0.draw
    // The composed predictor must equal the sum of the level, daily and weekly leaf contributions
    // at t = 5.
    assertEquals(mod.f(s, 5), getFirstState(s, 5, negBin(p)) + getDailyState(s, 5, seasonal(24)(p)) +
      getWeeklyState(s, 5, seasonal(168)(p)), 1e-9)
    // Asking for the daily state of a bare Leaf must throw with this exact message.
    assertEquals("Could not get daily state",
      assertThrows(classOf[Exception], () => getDailyState(Leaf(Vector()), 5, mod)).getMessage)
  }
}
