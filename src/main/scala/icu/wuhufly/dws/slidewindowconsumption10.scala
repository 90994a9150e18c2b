package icu.wuhufly.dws

import icu.wuhufly.utils.{CreateUtils, LoadUtils, WriteUtils}
import org.apache.spark.sql.functions.lit

object slidewindowconsumption10 {
  def main(args: Array[String]): Unit = {
    // sum, count and average of orders over a sliding 5-hour window on 2022-04-26
    val spark = CreateUtils.getSpark()
    val sc = spark.sparkContext
    import spark.implicits._
    LoadUtils.loadAll(spark)

    // Date and two-digit hour are kept apart so the self join can match hours of the same day.
    spark.sql(
      """
        |select date_format(to_timestamp(modified_time, 'yyyy-MM-dd HH:mm:ss'), 'yyyyMMdd') as modified_date,
        |    date_format(to_timestamp(modified_time, 'yyyy-MM-dd HH:mm:ss'), 'HH') as modified_time,
        |    order_money
        |  from fact_order_master
        |  where to_timestamp(modified_time, 'yyyy-MM-dd HH:mm:ss')
        |    between '2022-4-26 00:00:00.000' and '2022-4-26 10:00:00.000'
        |""".stripMargin).createOrReplaceTempView("temp")

    // Each t1 hour is paired with t2 orders from the same day in hours t1-4 through t1; for
    // example, hour 06 takes hours 02 to 06. The where clause drops hours before 04 by string
    // comparison, which holds because 'yyyyMMdd HH' sorts chronologically.
    val df = spark.sql(
      """
        |select consumptiontime, sum(order_money) as consumptionsum, count(1) as consumptioncount,
        |  avg(order_money) as consumptionavg
        |from (
        |  select concat(t1.modified_date, ' ', t1.modified_time) as consumptiontime, t2.order_money
        |    from (select distinct modified_date, modified_time from temp) t1
        |    join temp t2 on t1.modified_date = t2.modified_date
        |      and t1.modified_time - t2.modified_time < 5 and t1.modified_time >= t2.modified_time
        |) t1
        | group by consumptiontime
        |""".stripMargin).where($"consumptiontime" >= lit("20220426 04"))
    WriteUtils.writeToCK("slidewindowconsumption", df, "consumptiontime")

    sc.stop()
  }
}
