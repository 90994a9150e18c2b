/*
 * Totals order money and counts orders per city and month from fact_order_master, then ranks
 * cities within each province and month by that total. The result overwrites the
 * dws.city_consumption_day_aggr Hive table.
 */
package icu.wuhufly.dws

import icu.wuhufly.utils.{CreateUtils, LoadUtils}
import org.apache.spark.sql.SaveMode

object city_consumption_day_aggr02 {
  def main(args: Array[String]): Unit = {
    val spark = CreateUtils.getSpark()
    val sc = spark.sparkContext
    LoadUtils.loadAll(spark)

    // create_time is parsed as yyyyMMdd, so year and month come from the order's day; row_number
    // gives tied totals distinct ranks in no fixed order.
    val df = spark.sql(
      """
        |select city_name, province_name, total_amount, total_count,
        |  row_number() over(partition by province_name,year,month order by total_amount desc) as sequence,
        |  year,month
        |from (
        |select city as city_name, province as province_name, sum(order_money) as total_amount,
        |  count(1) as total_count, year(create_time) as year, month(create_time) as month
        |  from (
        |    select province, city, order_money, to_timestamp(create_time, 'yyyyMMdd') as create_time
        |      from fact_order_master
        |  ) t1
        |  group by city, province, year(create_time), month(create_time)
        |) t1
        |""".stripMargin)
    df.write.mode(SaveMode.Overwrite).saveAsTable("dws.city_consumption_day_aggr")

    sc.stop()
  }
}
