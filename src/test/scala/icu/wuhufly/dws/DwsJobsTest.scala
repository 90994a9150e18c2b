/*
 * Runs each dws job's main, then checks its printed lines, its Hive table read back through Spark,
 * or its ClickHouse table read over JDBC. Each row is compared as comma-joined values. The
 * comparisons are exact, so a change in a job's column order, rounding or decimal scale breaks
 * them.
 */
package icu.wuhufly.dws

import icu.wuhufly.JobTest._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{MethodOrderer, Test, TestMethodOrder}

/**
 * Each dws job through its own main, against the seed in stubs/ds_db01.sql. Runs in name order:
 * 03, 05 and 08 read what 02 writes.
 */
@TestMethodOrder(classOf[MethodOrderer.MethodName])
class DwsJobsTest {
  /**
   * Four truncation footers mean each of the four tables was shown with a limit of 5 and held more
   * rows than that.
   */
  @Test def job00Display(): Unit = {
    val out = printed(Display00.main)
    assertEquals(Seq("dim_customer_inf: ", "dim_product_info: ", "fact_order_master: ", "fact_order_detail: "),
      out.filter(_.endsWith(": ")))
    assertEquals(4, out.count(_ == "only showing top 5 rows"))
  }

  @Test def job01UserConsumptionDay(): Unit = {
    user_consumption_day_aggr01.main(Array())
    val rows = hive("select * from dws.user_consumption_day_aggr")
    // customer 99 is not in customer_inf; customers 2 and 5811 split by day, not merged
    assertEquals(15, rows.size)
    assertFalse(rows.exists(_.startsWith("99,")))
    assertTrue(rows.contains("2,钱二,210.00,2,2022,4,26"))
    assertTrue(rows.contains("5811,蒋五八,160.00,1,2022,4,25"))
    assertTrue(rows.contains("5811,蒋五八,10.00,1,2022,4,26"))
  }

  @Test def job02CityConsumptionDay(): Unit = {
    city_consumption_day_aggr02.main(Array())
    // Compared as a set, so Hive row order is free; the fourth column is the city's order count
    // and the fifth its rank by amount within the province.
    assertEquals(Set("杭州市,浙江省,300.00,5,1,2022,4", "宁波市,浙江省,200.00,4,2,2022,4",
      "温州市,浙江省,100.00,2,3,2022,4", "南京市,江苏省,400.00,3,1,2022,4", "苏州市,江苏省,300.00,3,2,2022,4",
      "无锡市,江苏省,200.00,1,3,2022,4", "常州市,江苏省,100.00,2,4,2022,4"),
      hive("select * from dws.city_consumption_day_aggr").toSet)
  }

  @Test def job03CityAvgCmpProvince(): Unit = {
    cityavgcmpprovince03.main(Array())
    // Province averages come from the city amounts of job 02: 江苏 (400+300+200+100)/4 = 250 and 浙江
    // (300+200+100)/3 = 200. 宁波市 equals its province, so it gets 相同.
    assertEquals(Seq("南京市,400.000000,江苏省,250.000000,高", "宁波市,200.000000,浙江省,200.000000,相同",
      "常州市,100.000000,江苏省,250.000000,低", "无锡市,200.000000,江苏省,250.000000,低",
      "杭州市,300.000000,浙江省,200.000000,高", "温州市,100.000000,浙江省,200.000000,低",
      "苏州市,300.000000,江苏省,250.000000,高"), ck("select * from cityavgcmpprovince order by cityname"))
  }

  @Test def job04CityMidCmpProvince(): Unit = {
    citymidcmpprovince04.main(Array())
    // 杭州 has 5 orders (odd), 宁波 4 (even), 浙江 11 and 江苏 9; 温州's two orders tie at 50
    assertEquals(Seq("南京市,160.000000,江苏省,90.000000,高", "宁波市,42.500000,浙江省,40.000000,高",
      "常州市,50.000000,江苏省,90.000000,低", "无锡市,200.000000,江苏省,90.000000,高",
      "杭州市,30.000000,浙江省,40.000000,低", "温州市,50.000000,浙江省,40.000000,高",
      "苏州市,90.000000,江苏省,90.000000,相同"), ck("select * from citymidcmpprovince order by cityname"))
  }

  @Test def job05RegionTopThree(): Unit = {
    regiontopthree05.main(Array())
    // citynames and cityamount each hold three comma-separated values, so a row splits into seven
    // fields. Names are zipped with amounts by position into a set, so city order is free but each
    // pairing is not.
    val cities = ck("select provincename, citynames, cityamount from regiontopthree order by provincename")
      .map(_.split(",")).map(r => r(0) -> r.slice(1, 4).zip(r.slice(4, 7)).toSet)
    assertEquals(Seq("江苏省" -> Set("南京市" -> "400.00", "苏州市" -> "300.00", "无锡市" -> "200.00"),
      "浙江省" -> Set("杭州市" -> "300.00", "宁波市" -> "200.00", "温州市" -> "100.00")), cities)
  }

  @Test def job06TopTen(): Unit = {
    topten06.main(Array())
    // The first three fields fall by their third value (12 to 3), the next three by amount (550.00
    // to 154.00), and sequence joins the two rankings.
    assertEquals(Seq("1,商品01,12,5,商品05,550.00,1", "5,商品05,11,4,商品04,336.00,2", "2,商品02,10,11,商品11,315.00,3",
      "3,商品03,9,3,商品03,306.00,4", "4,商品04,8,2,商品02,260.00,5", "11,商品11,7,6,商品06,232.00,6",
      "9,商品09,6,1,商品01,216.00,7", "8,商品08,5,7,商品07,198.00,8", "6,商品06,4,9,商品09,174.00,9",
      "7,商品07,3,15,商品15,154.00,10"), ck("select * from topten order by sequence"))
  }

  @Test def job08Transpose(): Unit = {
    val out = printed(Transpose08.main)
    // The province totals come from job 02: 江苏 400+300+200+100 = 1000 and 浙江 300+200+100 = 600.
    assertTrue(out.contains("|江苏省|浙江省|"))
    assertTrue(out.contains("|1000.0| 600.0|"))
  }

  @Test def job09AccumulateConsumption(): Unit = {
    // The third column is a running sum of the second, e.g. 10.00 + 50.00 = 60.00 at hour 01.
    accumulateconsumption09.main(Array())
    // 00:00:00 and 10:00:00 are inside the window; 04-25 23:59:59 and 10:00:01 are not
    assertEquals(Seq("20220426 00,10.00,10.00", "20220426 01,50.00,60.00", "20220426 02,200.00,260.00",
      "20220426 03,40.00,300.00", "20220426 04,40.00,340.00", "20220426 05,50.00,390.00",
      "20220426 06,200.00,590.00", "20220426 07,40.00,630.00", "20220426 08,190.00,820.00",
      "20220426 09,70.00,890.00", "20220426 10,100.00,990.00"),
      ck("select * from accumulateconsumption order by consumptiontime"))
  }

  @Test def job10SlideWindowConsumption(): Unit = {
    // Each row covers the five hours ending at its label. Hour 04 sums 10+50+200+40+40 = 340 over
    // 7 orders, so the average is 340/7 = 48.571429.
    slidewindowconsumption10.main(Array())
    // hours 04 and 06 hold two orders each, which count once per window
    assertEquals(Seq("20220426 04,340.00,7,48.571429", "20220426 05,380.00,7,54.285714",
      "20220426 06,530.00,7,75.714286", "20220426 07,370.00,7,52.857143", "20220426 08,520.00,7,74.285714",
      "20220426 09,550.00,6,91.666667", "20220426 10,600.00,6,100.000000"),
      ck("select * from slidewindowconsumption order by consumptiontime"))
  }
}
