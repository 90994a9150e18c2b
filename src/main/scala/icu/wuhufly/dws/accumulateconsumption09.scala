/*
 * Buckets the morning's orders by the hour of their modification time, totals each hour, adds a
 * running total, and passes one row per hour to WriteUtils.writeToCK.
 */
package icu.wuhufly.dws

import icu.wuhufly.utils.{CreateUtils, LoadUtils, WriteUtils}

object accumulateconsumption09 {
  def main(args: Array[String]): Unit = {
    // hourly order sum and running total for 2022-04-26 00:00 - 10:00
    val spark = CreateUtils.getSpark()
    val sc = spark.sparkContext
    LoadUtils.loadAll(spark)

    // All rows of one hour are peers in the ordered window, so they share one running value, and
    // distinct then keeps one row per hour; hours totalling 100 and then 50 give 100 and 150.
    val df = spark.sql(
      """
        |select distinct modified_time as consumptiontime,
        |    sum(order_money) over(partition by modified_time) as consumptionadd,
        |    sum(order_money) over(order by modified_time) as consumptionacc
        |from (
        |select date_format(to_timestamp(modified_time, 'yyyy-MM-dd HH:mm:ss'), 'yyyyMMdd HH') as modified_time,
        |    order_money
        |  from fact_order_master
        |  where to_timestamp(modified_time, 'yyyy-MM-dd HH:mm:ss')
        |    between '2022-4-26 00:00:00.000' and '2022-4-26 10:00:00.000'
        |) t1
        |""".stripMargin)
    WriteUtils.writeToCK("accumulateconsumption", df, "consumptiontime")
    sc.stop()
  }
}
